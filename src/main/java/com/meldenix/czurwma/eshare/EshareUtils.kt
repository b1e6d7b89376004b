package com.meldenix.czurwma.eshare

import android.content.Intent
import android.provider.MediaStore

/**
 * The pickers of the cast screen's document, photo, video and camera buttons.
 */
object EshareUtils {
    fun getFileIntent(): Intent = pick("*/*")

    fun getPhotoIntent(): Intent = pick("image/*")

    fun getVideoIntent(): Intent = pick("video/*")

    fun getCameraIntent(): Intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

    private fun pick(type: String): Intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE)
        .setType(type)
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
}
