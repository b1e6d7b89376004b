/*
 * Reports whether a byte-start reply passes by handing its code to the transfer client's result
 * handler with the flag false.
 */
package com.meldenix.czurwma.viewmodel

import com.meldenix.czurwma.myentity.StringResultMessageEntity
import com.meldenix.starry.device.file.server.TransmitFileHttpClient

fun handleByteStartResult(entity: StringResultMessageEntity): Boolean {
    return TransmitFileHttpClient.handleResultMessage(entity.code, false)
}
