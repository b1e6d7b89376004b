/*
 * Lets a TextView both follow tapped links and scroll, by passing any touch that the link handling
 * does not consume to a scrolling movement method.
 */
package com.meldenix.czurwma.utils

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.text.method.MovementMethod
import android.text.method.ScrollingMovementMethod
import android.view.MotionEvent
import android.widget.TextView

/**
TextView 实现滑动，文字选中
 */
class CustomLinkMovementMethod : LinkMovementMethod() {
    private var mScrollingMovementMethod: MovementMethod? = ScrollingMovementMethod.getInstance()

    companion object {
        // Shared instance, created on the first read and reused after that.
        var instance: MovementMethod? = null
            get() {
                if (field == null) field = CustomLinkMovementMethod()
                return field
            }
    }

    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        // If the link handling returns false, the scrolling method gets the event; a null scroller
        // gives false.
        return if (!super.onTouchEvent(widget, buffer, event)) {
            return mScrollingMovementMethod?.onTouchEvent(widget, buffer, event) ?: false
        } else true
    }
}
