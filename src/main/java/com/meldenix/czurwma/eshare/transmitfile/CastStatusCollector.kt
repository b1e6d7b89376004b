/*
 * Copies each status value from the flow into the activity's castStatus. When the value equals 5,
 * it sends handleFileList a one-entry list whose entry carries the CODE_9527 result code.
 */
package com.meldenix.czurwma.eshare.transmitfile

import com.meldenix.czurwma.myentity.FileBrowserEntity
import com.meldenix.czurwma.myenum.TransmitFileResultEnum

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch

class CastStatusCollector(
    private val activity: TransmitChildFileBrowserActivity,
    private val scope: CoroutineScope
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        activity.castStatus = value
        if (activity.castStatus == 5) {
            val list: ArrayList<FileBrowserEntity.FileEntity> = arrayListOf(
                FileBrowserEntity.FileEntity(
                    resultEnumCode = TransmitFileResultEnum.CODE_9527.code
                )
            )
            // Launched in the given scope, so emit returns without waiting for the list to be
            // handled.
            scope.launch {
                activity.handleFileList(list)
            }
        }
    }
}
