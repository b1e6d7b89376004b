/*
 * Decides what happens once an upload job ends, keyed on the error message and then on the current
 * post result code. A stop-all message marks every file failed in a fresh display list. On
 * CODE_9527 it polls the server and then either restarts the upload or emits a failure. Any other
 * outcome is handled and emitted as the file's result. In every branch it then clears the current
 * file and resets the post result.
 */
package com.meldenix.czurwma.viewmodel

import android.content.Context
import com.meldenix.czurutils.log.logI
import com.meldenix.czurutils.log.logTagD
import com.meldenix.czurwma.common.UploadFileEnum
import com.meldenix.czurwma.myenum.TransmitFileResultEnum
import com.meldenix.starry.device.file.server.TransmitFileHttpClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 上传结束后的处理
 */
suspend fun finishUpload(
    error: Throwable?,
    model: TransmitFileUploadViewModel,
    context: Context
) {
    // The message is null when there is no error, so the first three branches are skipped.
    val message = error?.message
    when {
        // 停止全部上传
        message == model.STOP_ALL_UPLOAD -> {
            // Each entry is copied so that changing the state for display leaves model.fileList as
            // it was.
            val changeList = model.fileList
                .map { it.copy() }
                .toMutableList()
                .let { model.changeAllFileState(it, UploadFileEnum.FAIL) }
            model.fileDisplayListFlow.emit(changeList)
        }
        // 刚好是STOP_CURRENT_UPLOAD
        message == model.STOP_CURRENT_UPLOAD -> {
        }
        message == model.NO_UPLOAD_FILE -> {
        }
        // The three checks always run, and isConnected keeps only the last one's result, so this
        // takes about three to six seconds.
        model.currentFilePostResult.second == TransmitFileResultEnum.CODE_9527 -> {
            var isConnected = false
            //这里做了一个延时轮询，共检查3次
            for (i in 1..3) {
                logI("start time${System.currentTimeMillis()}")
                isConnected =
                    TransmitFileHttpClient.checkServer(
                        model.applicationViewModel.currentIP,
                        1000
                    )
                delay(1000)
            }
            logI("checkServerFinish ${System.currentTimeMillis()} isConnected = $isConnected")
            //已连接，但上次出错的文件不是当前文件，按失败处理
            if (isConnected && model.lastErrorFilePath.isNotEmpty() && model.lastErrorFilePath != model.currentUploadFileEntity?.filePath) {
                model.finishUploadFilePathAndResult.emit(
                    Pair(
                        model.currentFilePostResult.first,
                        TransmitFileResultEnum.CODE_9528
                    )
                )
            } else if (isConnected) {
                // Records the path that hit 9527 before the upload restarts, so the branch above
                // can compare against it next time.
                model.lastErrorFilePath = model.currentUploadFileEntity?.filePath ?: ""
                model.currentUploadFileEntity//连接上了，继续发送消息
                model.startUpload(context)
            } else {
                //超过等待上限依然没有连接上，就算失败
                model.finishUploadFilePathAndResult.emit(model.currentFilePostResult)
            }
        }
        // 上传失败
        else -> {
            // The result handler runs on the main dispatcher, and the flow emit follows only after
            // it returns.
            withContext(Dispatchers.Main) {
                handleCurrentFilePostResult(model)
            }
            model.finishUploadFilePathAndResult.emit(model.currentFilePostResult)
        }
    }
    logTagD("invokeOnCompletion.end")
    // The reset leaves an empty path with CODE_9528, so a later completion without a new post
    // result does not match the 9527 branch.
    model.currentUploadFileEntity = null
    model.currentFilePostResult = Pair("", TransmitFileResultEnum.CODE_9528)
}
