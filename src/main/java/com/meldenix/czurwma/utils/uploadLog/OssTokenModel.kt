/*
 * Temporary credentials and key prefix from the token response, read by the upload and
 * path-building code.
 */
package com.meldenix.czurwma.utils.uploadLog

data class OssTokenModel(
    val AccessKeyId: String,
    val AccessKeySecret: String,
    val Expiration: String,
    val Prefix: String,
    val RequestId: String,
    val SecurityToken: String,
    val status: String,
    var expirationMillisecond: Long = 0
)
