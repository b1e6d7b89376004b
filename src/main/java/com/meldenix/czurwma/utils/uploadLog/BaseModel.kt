package com.meldenix.czurwma.utils.uploadLog

/**
 * The log token service's reply: its status code and, on success, the upload token.
 */
class BaseModel(val code: Int, val body: OssTokenModel?)
