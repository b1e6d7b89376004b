/*
 * Response wrapper pairing a status code and message with one CheckUpdateInfoData.
 */
package com.meldenix.czurwma.entity

data class CheckUpdateInfoModel(
    val code: Int,
    val data: CheckUpdateInfoData,
    val message: String
)
