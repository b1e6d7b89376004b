/*
 * Passes device discovery results to the activity: changeUI(0) when no devices were found and
 * changeUI(1) when some were, with the adapter cleared or replaced to match.
 */
package com.meldenix.czurwma.eshare

import com.meldenix.czurutils.log.logE
import com.eshare.api.bean.Device
import com.eshare.api.callback.FindDeviceCallback
import com.eshare.api.utils.EShareException

class FindDevicesListener(private val activity : FindDeviceActivity) : FindDeviceCallback {
    override fun onSuccess(list: List<Device>) {
        if(list.isEmpty()){
            activity.changeUI(0)
            activity.deviceAdapter.clearAllDevices()
        }else{
            activity.changeUI(1)
            activity.deviceAdapter.setDevices(list)
        }
    }

    override fun onError(e: EShareException) {
        // Errors switch to the empty state but leave the adapter's list as it was.
        activity.changeUI(0)
        logE( "FindDeviceActivity.findDevices.onError.e=${e.message}")
    }
}
