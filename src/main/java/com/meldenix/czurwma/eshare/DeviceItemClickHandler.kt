/*
 * Handles a tap on a device-list row once the caller passes clickable = true: it shows a progress
 * dialog, stamps lastClickTime, connects to the adapter item at the stored position and then hides
 * the dialog.
 */
package com.meldenix.czurwma.eshare

import com.meldenix.czurutils.log.logE
import com.meldenix.czurutils.log.logI

internal class DeviceItemClickHandler(private val activity: FindDeviceActivity, private val position: Int) :
    (Boolean) -> Unit {

    override fun invoke(clickable: Boolean) {
        if (clickable) {
            activity.showProgressDialogEShare()
            lastClickTime = System.currentTimeMillis()
            logI("lv_devices_list.setOnItemClickListener.position=$position")
            val device = activity.deviceAdapter.getItem(position)
            // With no item at this position, the handler stops early but still hides the dialog,
            // so it does not stay on screen.
            if (device == null) {
                logE("FindDeviceActivity.initView.device == null")
                activity.hideProgressDialogEShare()
                return
            }
            activity.eshare_pincode?.clearFocus()
            activity.connectDevice(device)
            activity.hideProgressDialogEShare()
        }
    }
}
