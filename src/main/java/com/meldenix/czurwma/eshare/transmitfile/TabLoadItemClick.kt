/*
 * A tab-click callback that ignores its finished flag and always reloads the folder tabs for the
 * stored entity.
 */
package com.meldenix.czurwma.eshare.transmitfile

import com.meldenix.czurwma.myentity.FileBrowserEntity

/**
 * 点击后加载对应文件夹的tab列表
 */
class TabLoadItemClick(
    private val activity: TransmitChildFileBrowserActivity,
    private val fileEntity: FileBrowserEntity.FileEntity
) : (Boolean) -> Unit {
    override fun invoke(finished: Boolean) {
        activity.loadFolderTabList(fileEntity)
    }
}
