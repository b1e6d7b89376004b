package com.meldenix.czurwma.common

import com.blankj.utilcode.util.Utils

object CZURConstants {
    /** The app's own folder on external storage (internal files if there is none), ending in "/". */
    val MIRROR_PATH: String
        get() = (Utils.getApp().getExternalFilesDir(null) ?: Utils.getApp().filesDir).absolutePath + "/"

    /** Where downloaded update APKs are kept. */
    val DOWNLOAD_PATH: String
        get() = MIRROR_PATH + "apk/"
}
