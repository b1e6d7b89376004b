/*
 * Lists states for a transfer entry, covering both uploads and downloads.
 */
package com.meldenix.czurwma.common

enum class UploadFileEnum {
    UPLOADING, DONE_UPLOAD, FAIL, PAUSE, LARGE_SIZE_ERROR, NONE, DOWNLOADING, DONE_DOWNLOAD, FILE_NOT_FOUND, CAN_NOT_DOWNLOAD_EMPTY
}
