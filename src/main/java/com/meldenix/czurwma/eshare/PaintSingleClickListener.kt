/*
 * Debounced toggle for the paint controller: it starts one when none exists and otherwise stops
 * it. It shares lastClickTime with the other click listeners, and Checkable views bypass the
 * interval.
 */
package com.meldenix.czurwma.eshare

import android.view.View
import android.widget.Checkable
import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.utils.lastClickTime

class PaintSingleClickListener(private val time:Long, private val clickedView: View, private val activity: EShareActivity): View.OnClickListener{

    override fun onClick(v: View?) {
        val nowTime = System.currentTimeMillis()
        if (nowTime - lastClickTime > time || clickedView is Checkable) {
            lastClickTime = nowTime
            logI("EShareActivity.switchPaint")
            // mPaintController is read through EShareActivity rather than the activity instance,
            // so the toggle depends on that shared state.
            if (EShareActivity.mPaintController == null) {
                activity.startPaintController()
            } else {
                activity.stopPaintController()
            }

        }
    }
}
