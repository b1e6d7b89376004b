/*
 * Debounces taps on the scan button and then runs the camera-permission check with openCamera as
 * its callback.
 */
package com.meldenix.czurwma.eshare

import android.view.View
import android.widget.Checkable

import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.utils.AppClearUtils
import com.meldenix.czurwma.utils.lastClickTime

class ScanButtonClickListener(private val time: Long,
                              private val singleClickView: View,
                              private val activity: FindDeviceActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val now = System.currentTimeMillis()
        // A tap passes when more than time ms have gone by since the shared lastClickTime, or
        // always when the view is Checkable. For example, with time = 500, last = 1000 and now =
        // 1400, the gap is 400, so the tap is ignored.
        if (now - lastClickTime > time || singleClickView is Checkable) {
            lastClickTime = now
            logI("scan_btn.singleClick")
            AppClearUtils.checkCameraPermission(
                activity,
                activity,
                true,
                {
                    activity.openCamera()
                })
        }
    }
}
