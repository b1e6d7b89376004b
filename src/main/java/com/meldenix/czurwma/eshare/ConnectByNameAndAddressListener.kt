/*
 * Handles the result of reconnecting by name and address. On success it records the device and
 * clears the current pin code. It then either authenticates with the given pinCode or goes
 * straight to the main screen. On failure it drops the address from the device list and emits
 * ReconnectDevice on the activity's lifecycle scope.
 */
package com.meldenix.czurwma.eshare

import androidx.lifecycle.lifecycleScope
import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurutils.log.logE
import com.meldenix.czurwma.R
import com.eshare.api.bean.Device
import com.eshare.api.callback.ConnectDeviceCallback
import com.eshare.api.utils.EShareException
import kotlinx.coroutines.launch

class ConnectByNameAndAddressListener(private val activity : FindDeviceActivity,
                                      private val pinCode: String,private val address :String ) : ConnectDeviceCallback{

    override fun onSuccess(device: Device) {
        activity.deviceName = device.name ?: ""
        activity.currentPinCode = ""

        activity.currentDevice = device
        // An empty pinCode, as passed by WifiConnectResultHandler, skips authentication.
        if (pinCode.isNotEmpty()) {
            activity.silentAuthPassword(pinCode)
        } else {
            activity.enterEShareMain()
        }
    }

    override fun onError(e: EShareException) {
        logE("FindDeviceActivity.connectDevice.onError.e=${e.message}")

        ToastUtils.showLong(R.string.eshare_connect_fail)

        activity.deviceAdapter.removeDeviceAddress(address)

        activity.lifecycleScope.launch {
            activity._uiEventFlow.emit(UIEvent.ReconnectDevice)
        }
    }
}
