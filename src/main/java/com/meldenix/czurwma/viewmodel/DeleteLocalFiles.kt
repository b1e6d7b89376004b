/*
 * deleteLocalFiles removes one entry's downloaded chunks from disk. It reports a failure only by
 * cancelling the given scope, with the result code's number as the message.
 * deleteFileFromLocalSuccess then rebuilds the model's list without that entry, publishes it and
 * restarts downloading.
 */
package com.meldenix.czurwma.viewmodel

import android.content.Context
import com.blankj.utilcode.util.FileUtils
import com.meldenix.czurwma.myentity.FileBrowserEntity.FileEntity
import com.meldenix.czurwma.myenum.TransmitFileResultEnum
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/**
 * Deletes the chunks of the file at [filePath] kept under filesDir/CzurShareDownload, stopping
 * its download first when it is the one running. A chunk that cannot be deleted ends [scope] with
 * 9528 as its cancel message; otherwise the job completes normally (success).
 */
fun deleteLocalFiles(
    dataList: List<FileEntity>,
    scope: CoroutineScope,
    model: TransmitFileDownloadViewModel,
    filePath: String
) {
    // A path that is not in the list returns at once: nothing is stopped or deleted, and the scope
    // keeps running.
    val entity = dataList.find { it.absPath == filePath } ?: return
    if (model.currentDownloadFileEntity?.absPath == filePath) model.stopDownload()
    // For report.pdf with allChunkFilesSize 5 the prefix is report.pdf_5_, so chunks of a
    // same-named file of another size are kept.
    val chunkPrefix = "${FileUtils.getFileName(filePath)}_${entity.allChunkFilesSize}_"
    // listFiles gives null when the folder is missing or unreadable. That becomes an empty array,
    // which all accepts, so nothing is cancelled.
    val chunks = File(model.getApplication<android.app.Application>().filesDir, "CzurShareDownload")
        .listFiles { file -> file.name.startsWith(chunkPrefix) } ?: emptyArray()
    if (!chunks.all { it.delete() }) {
        scope.cancel(CancellationException(TransmitFileResultEnum.CODE_9528.code.toString()))
    }
}

/**
 * Takes the deleted file out of the list and goes on with the files still waiting.
 */
suspend fun deleteFileFromLocalSuccess(
    dataList: List<FileEntity>,
    filePath: String,
    model: TransmitFileDownloadViewModel,
    context: Context
) {
    val remaining = ArrayList(dataList.filter { it.absPath != filePath }.map { it.copy() })
    model.fileList = remaining
    model.fileDisplayListFlow.emit(remaining)
    model.startDownload(context)
}
