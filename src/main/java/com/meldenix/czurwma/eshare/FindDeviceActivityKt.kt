package com.meldenix.czurwma.eshare

/**
 * Gap in milliseconds under which a repeated click counts as fast.
 */
internal const val FAST_CLICK_DELAY_TIME = 800
/**
 * Top-level, so one value is shared by every activity instance.
 */
internal var lastClickTime: Long = 0
