/*
 * Mutable data class holding one transfer record: file identity, size as text, path, progress,
 * URI, status.
 */
package com.meldenix.czurwma.common

import android.net.Uri

data class TransmitFileEntity(
    var md5: String? = "",
    var fileName: String = "",
    var fileSize: String = "",
    var filePath: String = "",
    var progress: Float = 0f,
    var uri: Uri = Uri.EMPTY,
    var status: UploadFileEnum = UploadFileEnum.NONE
)
