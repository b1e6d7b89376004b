/*
 * Fetches a verify code from the transfer server at the IP held in the application view model, as
 * a suspend call.
 */
package com.meldenix.czurwma.viewmodel

import com.meldenix.czurwma.myentity.StringResultMessageEntity
import com.meldenix.starry.device.file.server.TransmitFileHttpClient

suspend fun fetchVerifyCode(model: TransmitFileUploadViewModel): StringResultMessageEntity {
    val currentIP = model.applicationViewModel.currentIP
    //获取校验码
    return TransmitFileHttpClient.getVerifyCode(currentIP)
}
