/*
 * Handles the result of a plain device connect. On success it records the device name and device,
 * starts the heartbeat service on the IO dispatcher and runs the pin check. On failure it logs the
 * error, shows a toast and hides the progress dialog.
 */
package com.meldenix.czurwma.eshare

import com.blankj.utilcode.util.ToastUtils
import com.meldenix.czurutils.log.logE
import com.meldenix.czurwma.R
import com.meldenix.czurwma.service.EShareHeartBeatService
import com.meldenix.czurwma.utils.launch
import com.eshare.api.bean.Device
import com.eshare.api.callback.ConnectDeviceCallback
import com.eshare.api.utils.EShareException
import kotlinx.coroutines.Dispatchers

class ConnectDeviceListener(private val activity : FindDeviceActivity) : ConnectDeviceCallback{
    override fun onSuccess(device: Device) {
        // Success is logged at error level, with the whole device printed.
        logE("FindDeviceActivity.connectDevice.onSuccess.e=${device}")

        activity.deviceName =  device.name ?: ""

        activity.currentDevice = device

        activity.launch(Dispatchers.IO){
            EShareHeartBeatService.startService(activity)
        }
        activity.checkPinCode(device)
    }

    override fun onError(e: EShareException) {
        logE("FindDeviceActivity.connectDevice.onError.e=${e.message}")

        ToastUtils.showLong(R.string.eshare_connect_fail)

        activity.hideProgressDialogEShare()
    }
}
