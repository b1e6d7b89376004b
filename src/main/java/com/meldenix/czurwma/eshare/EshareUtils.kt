package com.meldenix.czurwma.eshare

import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.core.content.FileProvider
import com.blankj.utilcode.util.Utils
import java.io.File

/**
 * The pickers of the cast screen's document, photo, video and camera buttons.
 */
object EshareUtils {
    /** Where the camera saves its photo; a camera's answer carries no data of its own. */
    var cameraUri: Uri? = null
        private set

    fun getFileIntent(): Intent = pick("*/*")

    fun getPhotoIntent(): Intent = pick("image/*")

    fun getVideoIntent(): Intent = pick("video/*")

    fun getCameraIntent(): Intent {
        val app = Utils.getApp()
        val photo = File(app.cacheDir, "camera/${System.currentTimeMillis()}.jpg")
        photo.parentFile?.mkdirs()
        cameraUri = FileProvider.getUriForFile(app, app.packageName + ".fileprovider", photo)
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    private fun pick(type: String): Intent {
        cameraUri = null
        return Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(type)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
    }
}
