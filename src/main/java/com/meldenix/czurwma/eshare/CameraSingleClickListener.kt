/*
 * Debounced click handler that runs EShareCameraToggleRunnable for the activity on a new thread.
 * It uses the shared lastClickTime, so taps within time milliseconds of any listener's last
 * accepted click are dropped.
 */
package com.meldenix.czurwma.eshare

import android.view.View
import android.widget.Checkable
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.utils.lastClickTime

class CameraSingleClickListener(private val time:Long, private val clickedView: View, private val activity: EShareActivity): View.OnClickListener{

    override fun onClick(v: View?) {
        val nowTime = System.currentTimeMillis()
        if (nowTime - lastClickTime > time || clickedView is Checkable) {
            lastClickTime = nowTime
            logI("EShareActivity.eshare_main_bottom_cam_ll")
            // A new Thread is created for each accepted click, and nothing here joins or tracks
            // it.
            Thread(EShareCameraToggleRunnable(activity)).start()
        }
    }
}
