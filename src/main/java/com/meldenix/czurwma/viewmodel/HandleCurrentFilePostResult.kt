/*
 * Passes the current file's post result code to the transfer client's result handler with the flag
 * true.
 */
package com.meldenix.czurwma.viewmodel

import com.meldenix.starry.device.file.server.TransmitFileHttpClient

fun handleCurrentFilePostResult(model: TransmitFileUploadViewModel): Boolean {
    return TransmitFileHttpClient.handleResultMessage(model.currentFilePostResult.second.code, true)
}
