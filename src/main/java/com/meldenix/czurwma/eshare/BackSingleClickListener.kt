/*
 * Handles taps on a back control by finishing the given EShareActivity. Clicks are debounced
 * against the lastClickTime shared through utils, so an accepted click on any listener using it
 * can block this one.
 */
package com.meldenix.czurwma.eshare

import android.view.View
import android.widget.Checkable
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.utils.lastClickTime

class BackSingleClickListener(private val time:Long, private val clickedView: View, private val activity: EShareActivity): View.OnClickListener{

    override fun onClick(v: View?) {
        val nowTime = System.currentTimeMillis()
        // Checkable views skip the interval; e.g. with time 500 and a tap 300 ms after the last
        // accepted click, only a Checkable view gets through.
        if (nowTime - lastClickTime > time || clickedView is Checkable) {
            lastClickTime = nowTime
            logI("user_back_btn.singleClick")
            activity.finish()
        }
    }
}
