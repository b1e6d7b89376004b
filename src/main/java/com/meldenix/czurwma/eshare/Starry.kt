package com.meldenix.czurwma.eshare

/**
 * Whether the paint pen over the mirrored screen is on, for the whole process.
 */
object Starry {
    private var brushStatues = false

    @JvmStatic
    fun setBrushStatues(isOn: Boolean) {
        brushStatues = isOn
    }
}
