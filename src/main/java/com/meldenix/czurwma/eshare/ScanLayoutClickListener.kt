/*
 * Debounces taps on the scanning layout and starts the pull-to-refresh animation. It shares
 * lastClickTime with the scan button, so a recent tap on either one blocks the other.
 */
package com.meldenix.czurwma.eshare

import android.view.View
import android.widget.Checkable

import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.utils.lastClickTime

class ScanLayoutClickListener(private val time: Long,
                              private val singleClickView: View,
                              private val activity: FindDeviceActivity
) : View.OnClickListener {

    override fun onClick(v: View?) {
        val now = System.currentTimeMillis()
        if (now - lastClickTime > time || singleClickView is Checkable) {
            lastClickTime = now
            logI("eshare_scaning_ll.singleClick")
            activity.refresh_layout.autoRefresh()
        }
    }
}
