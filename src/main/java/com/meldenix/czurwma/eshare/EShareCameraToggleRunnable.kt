/*
 * Toggles camera live view through btnStatusFlag: false starts it and sets the flag, true stops it
 * and clears it; an exception leaves the flag unchanged.
 */
package com.meldenix.czurwma.eshare

internal class EShareCameraToggleRunnable(private val activity: EShareActivity) : Runnable {
    override fun run() {
        try {
            if (!activity.btnStatusFlag) {
                activity.mDeviceManager.startCameraLive()
                activity.btnStatusFlag = true
            } else {
                activity.mDeviceManager.stopCameraLive()
                activity.btnStatusFlag = false
            }
        } catch (e: Exception) {
            e.printStackTrace()

        }

    }
}
