/*
 * Fetches a folder's file list over HTTP and installs a new entity queue and data list on the
 * activity. It passes the list to handleFileList, queues thumbnails for the first items and resets
 * scroll tracking. It then reports handleFileList's result to the caller.
 */
package com.meldenix.czurwma.eshare.transmitfile

import com.meldenix.czurwma.common.NetUrls
import com.meldenix.czurwma.myentity.FileBrowserEntity
import com.meldenix.starry.device.file.server.TransmitFileHttpClient

import java.util.concurrent.ArrayBlockingQueue

suspend fun loadFolderFiles(
    fileEntity: FileBrowserEntity.FileEntity,
    activity: TransmitChildFileBrowserActivity,
    handleFinish: (Boolean) -> Unit
) {
    // absPath must not be null, or this line throws.
    val absPath = fileEntity.absPath!!
    val fileList =
        TransmitFileHttpClient.getFileList(
            absPath,
            activity.applicationViewModel.currentIP,
            activity.needPwd,
            activity.pwd
        )
    activity.cleanFilesQueue()
    //向旧队列放入一个空的文件项
    activity.fileEntityQueue?.offer(FileBrowserEntity.FileEntity())
    activity.fileEntityQueue = if (fileList.isEmpty()) {
        // ArrayBlockingQueue rejects a capacity of zero, so an empty folder still gets a capacity
        // of 1.
        ArrayBlockingQueue<FileBrowserEntity.FileEntity>(1)
    } else {
        ArrayBlockingQueue<FileBrowserEntity.FileEntity>(fileList.size)
    }
    activity.fileDataList = ArrayList<FileBrowserEntity.FileEntity>(fileList)
    //获取到文件列表
    val hasNextList = activity.handleFileList(fileList)
    if (activity.fileDataList.isNotEmpty() && NetUrls.CLIENT_API_VERSION.isNotEmpty()) {
        // Caps the last thumbnail position at 25: with 10 files it is 9, and with 40 files it is
        // 25.
        val lastPosition: Int = if (activity.fileDataList.size > 25) {
            25
        } else {
            activity.fileDataList.size - 1
        }
        activity.fileBrowserRv.post {
            activity.addImagesThumbs(0, lastPosition)
        }
    }
    activity.lastSixPosition = 0
    activity.lastSixScrollTime = 0
    // 回调加载结果
    handleFinish.invoke(hasNextList)
}
