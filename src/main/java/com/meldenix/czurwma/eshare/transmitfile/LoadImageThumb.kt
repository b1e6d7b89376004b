/*
 * For image entries, builds a thumbnail URL and stores it on the matching item of the activity's
 * data list, then refreshes the adapter.
 */
package com.meldenix.czurwma.eshare.transmitfile

import com.meldenix.czurwma.myentity.BrowserFileType
import com.meldenix.czurwma.myentity.FileBrowserEntity
import com.meldenix.starry.device.file.server.TransmitFileHttpClient

/**
 * 加载对应的图片文件的缩略图，并且更新到对应的列表当中
 */
fun loadImageThumb(
    fileEntity: FileBrowserEntity.FileEntity,
    activity: TransmitChildFileBrowserActivity
) {
    // Non-image entries are skipped entirely, with no adapter refresh.
    if (fileEntity.fileType == BrowserFileType.IMAGE.typeName) {
        //获取文件缩略图链接
        val imageThumbUrl: String = TransmitFileHttpClient.getThumbImageUrl(
            activity.applicationViewModel.currentIP,
            fileEntity.absPath!!,
            fileEntity
        )
        /**
         * 更新图片对应的网络地址，后续Adapter加载的时候可以根据网络地址直接加载
         */
        activity.fileDataList.find {
            (it.absPath == fileEntity.absPath && it.fileSize == fileEntity.fileSize && it.lastModifyTime == fileEntity.lastModifyTime)
        }?.thumbImageDataKey = imageThumbUrl
        // Items are matched by path, size and modify time; if nothing matches, no URL is stored
        // but the adapter is still refreshed.
        activity.transmitFileBrowserAdapter.refreshData(activity.fileDataList)
    }
}
