/*
 * Holds the mutable settings for saving logs to files: the line format built from placeholder
 * tokens, rotation limits, file naming and file-head options. logSaveDir uses the custom directory
 * or falls back to CZURLog under the app's files directory, and creates the directory on any read
 * where it is missing. globalAppCtx must therefore be set before the default directory is first
 * used. File-head settings sit in a nested object that callers edit through the logFileHead
 * builder function.
 */
package com.meldenix.czurutils.log

import com.meldenix.czurutils.global.globalAppCtx
import java.io.File

class CZURLogSaveConfig {
    var logTimePattern: String = "yy_MM_dd HH:mm:ss.SSS"
    /**
     * The default line prefix is the time, full level name and tag placeholders from the companion
     * object, each followed by a space.
     */
    var logInfoFormat: String = "$LOG_INFO_FORMAT_TIME $LOG_INFO_FORMAT_LEVEL_FULL $LOG_INFO_FORMAT_TAG "
    /**
     * 是否换行显示每条日志信息
     * 如果设置为false,那么将是类似以下情况
     * ```
     * 00:01:02.000 info 这是一条日志
     * 这是另一条日志
     * 不过这条日志不会说话
     * 00:01:02.011 info 这是最后一条日志
     * ```
     * 反之，则是以下情况
     * ```
     * 00:01:02.000 info 这是一条日志
     * 00:01:02.000 info 这是另一条日志
     * 00:01:02.000 info 不过这条日志不会说话
     * 00:01:02.011 info 这是最后一条日志
     * ```
     */
    var showInfoEachLine: Boolean = true
    class CZURLogFileHead {
        var fileHeadName: String = "Log"
        var addFileHead: Boolean = true
        var appendLogFileParams: MutableMap<String, String>? = null
    }

    /**
     * 自定义的保存目录，如果没有设置，则默认为 xxApp/files/CZURLog
     * 如果这个目录是app的外部目录，那么需要添加申请存储权限
     */
    var customLogSaveDir: File? = null
    var maxFileCount: Int = 7
    var maxSaveDays: Int = 7
    /**
     * 单个日志文件的默认最大值，超过则会新建一个日志文件
     * 单位为字节
     */
    var maxFileSizeInByte: Long = 1024 * 1024
    var logFileName: String = "CZURLog_${LOG_FILE_NAME_FORMAT_TIME}"
    var logFileExtension = "txt"
    /**
     * 是否额外的存储Crash堆栈信息
     * 是一份和系统存储的一样的非Json格式的堆栈信息
     * 以独立的文件单独存储
     */
    var additionalStorageCrashStack: Boolean = false
    internal val logFileHead: CZURLogFileHead = CZURLogFileHead()
    var fileLogHeadParams: Map<String, String> = emptyMap()
    /**
     * Lazy, so globalAppCtx is read only when the default directory is first needed rather than
     * when the config is built.
     */
    private val defLogSaveDir by lazy {
        File(globalAppCtx.filesDir, "CZURLog")
    }
    internal val logSaveDir: File
        get() = (customLogSaveDir ?: defLogSaveDir).apply {
            if (!exists()) {
                mkdirs()
            }
        }

    internal val addFileHead
        get() = logFileHead.addFileHead

    fun logFileHead(block: CZURLogFileHead.() -> Unit) {
        logFileHead.apply(block)
    }

    companion object {
        const val LOG_INFO_FORMAT_TIME = "{time}"
        const val LOG_INFO_FORMAT_TAG = "{tag}"
        const val LOG_INFO_FORMAT_LEVEL_FULL = "{levelFull}"
        const val LOG_INFO_FORMAT_LEVEL_SIMPLE = "{levelSimple}"
        const val LOG_FILE_NAME_FORMAT_TIME = "{time}"
    }
}
