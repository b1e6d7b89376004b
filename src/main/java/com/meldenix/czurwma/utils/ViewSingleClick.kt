/*
 * Three click-throttling extensions: singleViewClick stores the last accepted click time in a tag
 * on each view, so every view throttles on its own. Both singleClick overloads share the top-level
 * lastClickTime, so a click accepted on one view blocks all of them for the window. Checkable
 * views are never throttled.
 */
package com.meldenix.czurwma.utils

import android.view.View
import android.widget.Checkable

/**
 * 解决view重复点击问题
 */
fun <T : View> T.singleViewClick(time: Long = 800, block: (T) -> Unit) {
    this.setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View?) {
            val currentTime = System.currentTimeMillis()
            val lastClickTime = viewLastClickTime
            // With time 800, a tap 500 ms after the last accepted one fails 500 > 800 and is
            // dropped; the stored time advances only on accepted clicks.
            if (currentTime - lastClickTime > time || this@singleViewClick is Checkable) {
                viewLastClickTime = currentTime
                block(this@singleViewClick)
            }
        }
    })
}

/**
 * A missing or non-Long tag reads as 0, so the first click always passes.
 */
var <T : View> T.viewLastClickTime: Long
    set(value) = setTag(1766613352, value)
    get() = getTag(1766613352) as? Long ?: 0

// 所有 singleClick 共用的上次点击时间
var lastClickTime: Long = 0

/**
 * 防快速点击
 */
fun <T : View> T.singleClick(time: Long = 350, block: (T) -> Unit) {

    setOnClickListener(object : View.OnClickListener {
        override fun onClick(v: View) {
            val currentTime = System.currentTimeMillis()
            val lastTime: Long = lastClickTime
            // Because lastClickTime is shared, a click on another view within 350 ms is ignored
            // here.
            if (currentTime - lastTime > time || this@singleClick is Checkable) {
                lastClickTime = currentTime
                block(this@singleClick)
            }
        }
    })

}

/**
 * 防快速点击
 */
fun <T : View> T.singleClick(onClickListener: View.OnClickListener, time: Long = 800) {

    setOnClickListener {

        val currentTime = System.currentTimeMillis()
        val lastTime: Long = lastClickTime
        // Same shared check as above, with an 800 ms default window.
        if (currentTime - lastTime > time || this@singleClick is Checkable) {
            lastClickTime = currentTime
            onClickListener.onClick(this@singleClick)
        }
    }
}
