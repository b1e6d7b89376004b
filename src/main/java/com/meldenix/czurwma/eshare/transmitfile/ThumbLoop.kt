/*
 * Runs an endless loop for the activity: it waits out fast scrolling, takes the next queued file
 * entity, loads its thumbnails, then pauses 60 ms.
 */
package com.meldenix.czurwma.eshare.transmitfile

import com.meldenix.czurwma.myentity.FileBrowserEntity
import kotlinx.coroutines.delay

internal suspend fun thumbThreadLoop(transmitChildFileBrowserActivity: TransmitChildFileBrowserActivity) {
    while (true) {

        while (transmitChildFileBrowserActivity.isFastScroll) delay(100L)

        // When the queue is null, the loop just sleeps and tries again.
        val fileEntity: FileBrowserEntity.FileEntity? = transmitChildFileBrowserActivity.fileEntityQueue?.take()
        if (null != fileEntity) {
            transmitChildFileBrowserActivity.loadImagesThumbs(fileEntity)
        }
        delay(60L)
    }
}
