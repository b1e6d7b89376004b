/*
 * A folder-click callback that ignores its Boolean and always passes the stored entity to
 * loadFolderTabList.
 */
package com.meldenix.czurwma.eshare.transmitfile

import com.meldenix.czurwma.myentity.FileBrowserEntity

/**
 *  展示对应文件夹的列表
 */
class EntityLoadItemClick(
    private val activity: TransmitChildFileBrowserActivity,
    private val entity: FileBrowserEntity.FileEntity
) : (Boolean) -> Unit {
    override fun invoke(empty: Boolean) {
        activity.loadFolderTabList(entity)
    }
}
