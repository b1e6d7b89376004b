/*
 * Generic result envelope; code defaults to CODE_9527, byteStart to zero and content to null.
 */
package com.meldenix.czurwma.myentity

import com.meldenix.czurwma.myenum.TransmitFileResultEnum

open class ResultMessageEntity<T>(
    var code: Long = TransmitFileResultEnum.CODE_9527.code,
    var byteStart: Long = 0L,
    var content: T? = null
)
