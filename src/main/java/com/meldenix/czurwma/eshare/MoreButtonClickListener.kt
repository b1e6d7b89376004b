/*
 * Opens EShareMenuActivity on a tap, throttled by the lastClickTime shared with
 * ConnectButtonClickListener.
 */
package com.meldenix.czurwma.eshare

import android.view.View
import android.widget.Checkable
import com.blankj.utilcode.util.ActivityUtils
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.utils.lastClickTime

class MoreButtonClickListener(private val time:Long,private val singleClickView: View,) : View.OnClickListener {

    override fun onClick(view: View?) {
        val currentTime = System.currentTimeMillis()
        // A tap within time milliseconds of the last accepted tap is ignored unless
        // singleClickView is Checkable.
        if (currentTime - lastClickTime > time || singleClickView is Checkable) {
            lastClickTime = currentTime
            logI("user_more_btn.singleClick")

            ActivityUtils.startActivity(EShareMenuActivity::class.java)
        }
    }
}
