/*
 * Handles the result of connecting by a typed address. On success it records the device on the
 * activity and view model, clears the current pin code and starts the heartbeat service on the IO
 * dispatcher. It then saves the address and runs the pin check. On failure it shows a toast and
 * saves an empty value. Both paths hide the progress dialog and re-enable the connect button.
 */
package com.meldenix.czurwma.eshare

import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurutils.log.logE
import com.meldenix.czurwma.R
import com.meldenix.czurwma.service.EShareHeartBeatService
import com.meldenix.czurwma.utils.Tools
import com.meldenix.czurwma.utils.launch
import com.eshare.api.bean.Device
import com.eshare.api.callback.ConnectDeviceCallback
import com.eshare.api.utils.EShareException
import kotlinx.coroutines.Dispatchers

class ConnectByAddressListener( private val activity : FindDeviceActivity,private val address: String) : ConnectDeviceCallback{
    override fun onSuccess(device: Device) {
        activity.deviceName =  device.name ?: ""
        activity.viewModel.currentDevice = device

        activity.currentPinCode = ""
        activity.currentDevice = device

        activity.launch(Dispatchers.IO){
            EShareHeartBeatService.startService(activity)
        }

        activity.hideProgressDialogEShare()

        // The address, not a pin, is what gets saved here.
        activity.viewModel.savePinCode(address)

        activity.checkPinCode(device)

        Tools.setViewButtonEnable(activity.eshare_connect,true)
    }

    override fun onError(e: EShareException) {
        logE("FindDeviceActivity.connectDevice.onError.e=${e.message}")

        ToastUtils.showLong(R.string.eshare_input_error)

        activity.viewModel.savePinCode("")

        Tools.setViewButtonEnable(activity.eshare_connect,true)

        activity.hideProgressDialogEShare()
    }
}
