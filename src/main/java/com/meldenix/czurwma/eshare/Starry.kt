package com.meldenix.czurwma.eshare

/**
 * Whether the paint pen over the mirrored screen is on, for the whole process.
 */
object Starry {
    private var brushStatus = false

    @JvmStatic
    fun setBrushStatus(isOn: Boolean) {
        brushStatus = isOn
    }
}
