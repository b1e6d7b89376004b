@file:JvmName("ToolsKt")

package com.meldenix.czurwma.utils

import android.content.Context
import android.util.TypedValue

fun dp2px(context: Context, value: Int): Int = dp2px(context, value.toFloat())

fun dp2px(context: Context, value: Float): Int {
    val scale = context.resources.displayMetrics
    // Adding 0.5 before truncating rounds positive values half-up, so 1.5 px becomes 2.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, scale)
        .plus(0.5f).toInt()
}
