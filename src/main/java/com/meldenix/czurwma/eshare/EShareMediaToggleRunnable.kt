/*
 * Toggles playback of the given file: with the activity's btnStatusFlag false it opens the media
 * and sets the flag, otherwise it stops playback and clears the flag; exceptions are only printed.
 */
package com.meldenix.czurwma.eshare

import java.io.File

internal class EShareMediaToggleRunnable(
    private val activity: EShareActivity,
    private val file: File
) :
    Runnable {

    override fun run() {
        try {
            if (!activity.btnStatusFlag) {
                activity.mMediaManager.openMedia(file)
                activity.btnStatusFlag = true
            } else {
                activity.mMediaManager.stopMedia()
                activity.btnStatusFlag = false
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
