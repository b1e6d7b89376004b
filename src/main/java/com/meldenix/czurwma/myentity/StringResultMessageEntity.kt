/*
 * String-typed ResultMessageEntity whose content defaults to an empty string rather than null.
 */
package com.meldenix.czurwma.myentity

import com.meldenix.czurwma.myenum.TransmitFileResultEnum

class StringResultMessageEntity(code: Long = TransmitFileResultEnum.CODE_9527.code, byteStart: Long = 0L, content: String = "") :
    ResultMessageEntity<String>(code, byteStart, content)
