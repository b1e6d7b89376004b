/*
 * Turns upload byte counts into percent progress for one file and pushes a copied display list to
 * the model's flow. The shared lastRefreshTime ref limits these pushes to one per 500 ms, except
 * for the final update.
 */
package com.meldenix.czurwma.viewmodel

import com.meldenix.czurutils.log.logI
import com.meldenix.czurwma.common.TransmitFileEntity
import com.meldenix.czurwma.utils.launch
import com.meldenix.starry.device.file.server.ProgressRequestBody
import kotlin.jvm.internal.Ref

class UploadProgressListener(
    private val model: TransmitFileUploadViewModel,
    private val lastRefreshTime: Ref.LongRef,
    private val entity: TransmitFileEntity
) : ProgressRequestBody.ProgressListener {
    override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
        // The start byte offset is added to both counts. For example, with an offset of 400, 100
        // bytes read and a length of 500, progress is 100*500/900 = 55.
        val tempBytesRead = bytesRead + model.currentUploadStartByte
        val progress =
            if (tempBytesRead == 0L || contentLength + model.currentUploadStartByte == 0L) 0L
            else 100 * (bytesRead + model.currentUploadStartByte) / (contentLength + model.currentUploadStartByte)
        val now = System.currentTimeMillis()
        // Updates are dropped until more than 500 ms have passed, but the done update always goes
        // through.
        if (now - lastRefreshTime.element > 500 || done) {
            // 复制一份数据给displayList
            val copyList = model.fileList.map { it.copy() }.toMutableList()
            //找到当前文件的实体
            val currentEntity = copyList.firstOrNull { it.filePath == entity.filePath }
            currentEntity?.let {
                // When done, progress is forced to 100 rather than relying on the integer
                // division.
                if (done) it.progress = 100f
                else it.progress = progress.toFloat()
            }
            lastRefreshTime.element = now
            logI("uploadFile-progress: $progress%" + " bytes" + (bytesRead + model.currentUploadStartByte))
            // The emit is launched in a coroutine because update itself is not a suspend function.
            model.launch {
                model.fileDisplayListFlow.emit(copyList)
            }
        }
    }
}
