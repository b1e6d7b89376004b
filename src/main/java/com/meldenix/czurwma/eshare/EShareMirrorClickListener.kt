/*
 * Debounces taps on the mirror button and only logs an accepted tap after storing its time in the
 * shared lastClickTime. The cast to Button throws ClassCastException if clickedView is another
 * type.
 */
package com.meldenix.czurwma.eshare

import android.view.View
import android.widget.Button
import android.widget.Checkable
import com.meldenix.czurutils.log.logD
import com.meldenix.czurwma.utils.lastClickTime

class EShareMirrorClickListener(
    private val clickInterval: Long, private val clickedView: View
) : View.OnClickListener {

    override fun onClick(view: View) {
        val nowTime: Long = System.currentTimeMillis()
        if (((nowTime - lastClickTime) > clickInterval) || (clickedView is Checkable)) {
            lastClickTime = nowTime
            (clickedView as Button)
            logD("btn_mirror.singleClick")
        }
    }
}
