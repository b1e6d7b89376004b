/*
 * Keeps app-wide state for casting to an EShare box: the connected device and its address, the
 * mirroring and reconnect flags, two dialog-close flags, and saved PIN codes held in
 * ESharePreferences. A reconnect passes through connectDeviceByAddress. It checks the reconnect
 * flag and the stored address, then runs the SDK connect on one background thread. On success it
 * stores the device and starts the heartbeat service. currentIP follows currentDevice through its
 * setter, so a device must have been set before a reconnect can go ahead.
 */
package com.meldenix.czurwma.viewmodel

import android.app.Application
import com.meldenix.czurwma.CzurWMAApplication
import androidx.lifecycle.AndroidViewModel
import com.blankj.utilcode.util.ActivityUtils
import com.meldenix.czurutils.log.logTagD
import com.meldenix.czurwma.preferences.ESharePreferences
import com.meldenix.czurwma.service.EShareHeartBeatService
import com.meldenix.czurwma.utils.launch
import com.eshare.api.EShareAPI
import com.eshare.api.IDevice
import com.eshare.api.bean.Device
import com.eshare.api.callback.ConnectDeviceCallback
import com.eshare.api.utils.EShareException
import java.util.concurrent.Executors
import kotlinx.coroutines.Dispatchers

class EShareApplicationViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * A single thread runs connect attempts one after another, off the caller's thread; it is
     * created on the first reconnect.
     */
    private val mExecutorService by lazy { Executors.newSingleThreadExecutor() }

    /**
     * 上传文件删除提醒对话框的关闭标记
     */
    var isCloseUPTransmitFileDeleteRemindDialog: Boolean = false

    /**
     * 下载文件删除提醒对话框的关闭标记
     */
    var isCloseDOWNTransmitFileDeleteRemindDialog: Boolean = false

    /**
     * 记录成功连接的PinCode
     */
    val esharePreferences: ESharePreferences by lazy { ESharePreferences.getInstance() }

    /**
     * The SDK is initialised on first access, not when the model is built.
     */
    internal val mDeviceManager: IDevice by lazy { EShareAPI.init(application).device() }

    var currentDevice: Device? = null
        set(value) {
            field = value
            // A null device leaves an empty address, which makes connectDeviceByAddress report
            // failure.
            currentIP = value?.ipAddress ?: ""
        }

    /**
     * 是否处于投屏状态
     */
    var esharePlayStatus: Boolean = false

    /**
     * 记录成功连接设备IP,用于重连
     */
    var currentIP: String = ""

    /**
     * 重连中标记
     */
    var isReconnecting = false

    /**
     * Forgets the cast state of the last box after a disconnect: its device and address, and the
     * mirroring and reconnect flags.
     */
    companion object {
        /** The app-wide model, the one whose currentIP the casting screens set. */
        fun getModel(application: Application): EShareApplicationViewModel =
            (application as CzurWMAApplication).getEshareViewModel()
    }

    /**
     * Clearing currentDevice also empties currentIP through its setter. The dialog flags and saved
     * PIN codes are left as they are.
     */
    fun clearApplicationCache() {
        currentDevice = null
        esharePlayStatus = false
        isReconnecting = false
    }

    /**
     * 保存用户输入的PinCode
     */
    fun savePinCode(inputCode: String) {
        // The PIN is stored in upper case, so "ab12" is saved as "AB12".
        esharePreferences.eSharePinCode = inputCode.uppercase()
    }

    /**
     * 获取用户输入的PinCode
     */
    fun getPinCode(): String {
        // Returns an empty string when nothing has been saved.
        return esharePreferences.eSharePinCode ?: ""
    }

    /**
     * 保存PinCode，key为IP
     */
    fun savePinCode(ip: String, pinCode: String) {
        esharePreferences.setESharePinCode(ip, pinCode.uppercase())
    }

    /**
     * 断开连接ESHARE设备
     */
    fun disconnectDevice() {
        if (mDeviceManager.isDeviceConnect) {
            if (mDeviceManager.currentDevice != null) {
                // Disconnects by the name of this model's device, which is null when currentDevice
                // is null.
                mDeviceManager.disconnectDevice(currentDevice?.name)
            }
        }
    }

    /**
     * 通过IP连接ESHARE设备
     * @param address String
     * @param result Function1<[@kotlin.ParameterName] Boolean, Unit>
     */
    suspend fun connectDeviceByAddress(
        address: String,
        result: (success: Boolean) -> Unit
    ) {
        if (isReconnecting) {
            // Returns without calling result, so a caller gets no answer while another reconnect
            // is running.
            return
        }

        //未连接设备
        if (currentIP.isEmpty()) {
            logTagD("EShareApplicationViewModel", "connectDeviceByAddress: currentIP为空，取消重连")
            result(false)
            return
        }

        // 实际连接地址与连接成功地址不同，取消重连
        if (address != currentIP) {
            logTagD("EShareApplicationViewModel", "connectDeviceByAddress: 地址不匹配，取消重连 address=$address currentIP=$currentIP")
            result(false)
            return
        }

        // The flag is set before queuing, so a call arriving meanwhile stops at the check above.
        // The function returns right after queuing, and result comes later from the callback.
        isReconnecting = true
        mExecutorService.execute {
            // Connects with an empty PIN string.
            mDeviceManager.connectDevice(address, "", object : ConnectDeviceCallback {
                override fun onSuccess(device: Device) {
                    isReconnecting = false
                    // currentIP may have been cleared or changed while the connect ran; if so, the
                    // new connection is dropped.
                    if (currentIP.isEmpty() || currentIP != device.ipAddress) {
                        //重连成功但IP已变化
                        logTagD("EShareApplicationViewModel", "connectDeviceByAddress: 重连成功但IP已变化，断开重连的设备")
                        mDeviceManager.disconnectDevice(device.name)
                        result(false)
                        return
                    }
                    // This also refreshes currentIP through the setter.
                    currentDevice = device
                    //开启心跳服务
                    launch(Dispatchers.IO) {
                        EShareHeartBeatService.startService(ActivityUtils.getTopActivity())
                    }
                    result(true)
                }

                override fun onError(e: EShareException) {
                    // Clearing the flag lets later calls try again.
                    isReconnecting = false
                    result(false)
                }
            })
        }
    }

    override fun onCleared() {
        super.onCleared()
    }
}
