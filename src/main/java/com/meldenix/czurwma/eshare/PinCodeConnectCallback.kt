/*
 * Receives the result of a PIN-based device connection and then checks the PIN with the connected
 * device. On success it stores the device on the activity and checks the password on a new thread,
 * because that call blocks. On error it clears the saved PIN on the IO dispatcher and shows an
 * error toast. Each path re-enables the connect button at once, before the background work
 * finishes.
 */
package com.meldenix.czurwma.eshare

import android.util.Log

import androidx.lifecycle.lifecycleScope

import com.meldenix.czurutils.log.logE
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.utils.Tools
import com.eshare.api.bean.Device
import com.eshare.api.callback.ConnectDeviceCallback
import com.eshare.api.utils.EShareException

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PinCodeConnectCallback(private val activity: FindDeviceActivity, private val pincode: String) :
    ConnectDeviceCallback {

    override fun onSuccess(device: Device) {
        logI("FindDeviceActivity.connectDeviceWithPin.onSuccess.device=$device")
        // A null device name becomes an empty string. It is set before the thread starts because
        // the failure branch disconnects by this name.
        activity.deviceName = device.name ?: ""
        activity.currentDevice = device

        // Password check is a blocking call, so it runs on its own thread
        Thread {
            try {
                // The PIN is uppercased with Locale.ROOT, so the text sent and saved does not
                // depend on the phone's language.
                val authPwd = activity.mDeviceManager.authPassword(pincode.uppercase(Locale.ROOT))
                logI("EShareActivity.pincode=***,authPwd=$authPwd")
                if(authPwd){
                    activity.viewModel.savePinCode(pincode.uppercase(Locale.ROOT))
                    activity.enterEShareMain()
                }
                else{
                    // A rejected PIN clears the stored value, asks the UI for the alert toast and
                    // drops the connection, so no half-authenticated device stays connected.
                    activity.viewModel.savePinCode("")
                    activity.lifecycleScope.launch {
                        activity._uiEventFlow.emit(UIEvent.ShowInputAlertToast)
                    }
                    activity.mDeviceManager.disconnectDevice(activity.deviceName)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            Log.e("Morgan", "pincodeConnectDevice.onSuccess.Thread.currentThread().getId() = " + Thread.currentThread().getId())
        }.start()

        Tools.setViewButtonEnable(activity.eshare_connect,true)
    }

    override fun onError(e: EShareException) {
        logE("FindDeviceActivity.connectDeviceWithPin.onError.e=" + (e.message))
        activity.lifecycleScope.launch(Dispatchers.IO) {
            try {
                activity.viewModel.savePinCode("")
                // Hiding the dialog touches views, so this step switches to the main thread while
                // the rest stays on IO.
                withContext(Dispatchers.Main){
                    activity.hideProgressDialogEShare()
                }
                activity._uiEventFlow.emit(UIEvent.ShowInputErrorToast)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            Log.e("Morgan", "pincodeConnectDevice.onError.Thread.currentThread().getId() = " + Thread.currentThread().getId())
        }
        Tools.setViewButtonEnable(activity.eshare_connect,true)
    }
}
