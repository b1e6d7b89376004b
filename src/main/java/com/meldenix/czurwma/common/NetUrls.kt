/*
 * Collects the network addresses the app calls: three absolute update and CDN endpoints, twelve
 * relative file-share paths, and a client API version read from preferences.
 */
package com.meldenix.czurwma.common

import com.meldenix.czurwma.preferences.ESharePreferences

object NetUrls {
    /**
     * A computed getter, so each access reads the stored version again; it cannot be const because
     * the value is only known at run time.
     */
    val CLIENT_API_VERSION: String get() = ESharePreferences.getInstance().starryApiVersion
    const val CDN_AUTH = "https://www.appvendor.example/api/official/app/cdn/auth"
    const val CHECK_SERIES = "https://www.appvendor.example/api/official/app/version/support/series"
    const val CHECK_UPDATE = "https://www.appvendor.example/api/official/app/version/support/check"
    /**
     * Relative paths with no host, so a base address has to be put in front of them before use.
     */
    const val CHECK_FUNCTIONS = "/api/starry/fileShare/functions"
    const val CHECK_FILE = "/api/starry/fileShare/checkFile"
    const val GET_FILE_GET_THUMB = "/api/starry/fileShare/getThumb"
    const val GET_STARRY_STATUS = "/api/starry/fileShare/getStarryStatus"
    const val GET_ROOT_LIST = "/api/starry/fileShare/getRootList"
    const val GET_FILE_LIST = "/api/starry/fileShare/getFileList"
    const val POST_UPLOAD_FILE = "/api/starry/fileShare/uploadFile"
    const val GET_GET_START_BYTES = "/api/starry/fileShare/getStartBytes"
    const val GET_VERIFY_CODE = "/api/starry/fileShare/getVerifyCode"
    const val GET_FILE_CHECK_PWD = "/api/starry/fileShare/checkPwd"
    const val DOWNLOAD_FILE = "/api/starry/fileShare/download"
    const val GET_DELETE_TEMP_FILE = "/api/starry/fileShare/deleteTempFile"
}
