/*
 * Carries the same code, byteStart and content fields as ResultMessageEntity without subclassing
 * it; nested classes model grouped root entries.
 */
package com.meldenix.czurwma.myentity

import com.meldenix.czurwma.myenum.TransmitFileResultEnum

class RootFileListEntity {
    var code: Long = TransmitFileResultEnum.CODE_9527.code
    var byteStart: Long = 0
    var content: String = ""

    data class RootGroupItem(
        val rootKey: String,
        val needPwd: Boolean,
        val name: String = ""
    )

    data class RootGroupResponse(
        val rootGroup: List<List<RootGroupItem>>
    )
}
