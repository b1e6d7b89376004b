package com.meldenix.czurutils.log

import android.app.Application

/**
 * The settings that [initLogUtil] fills and every log call reads.
 */
object CZURLogConfig {
    var myApplication: Application? = null
    var configTag: String = "CZURLog"
    val logSaveConfig: CZURLogSaveConfig = CZURLogSaveConfig()
    val logStyle: CZURLogStyle = CZURLogStyle()
    val logOutputSwitch: CZURLogOutputSwitch = CZURLogOutputSwitch()

    fun logSaveConfig(block: CZURLogSaveConfig.() -> Unit) = logSaveConfig.apply(block)

    fun logStyle(block: CZURLogStyle.() -> Unit) = logStyle.apply(block)

    fun logOutputSwitch(block: CZURLogOutputSwitch.() -> Unit) = logOutputSwitch.apply(block)
}

/**
 * Where each level goes: the console, the log file, both or neither.
 */
class CZURLogOutputSwitch {
    var consoleShowAll: Boolean = true
    var fileSaveAll: Boolean = false
    var consoleLevels: Set<LogLevel> = emptySet()
    var fileLevels: Set<LogLevel> = emptySet()

    fun consoleShow(level: LogLevel): Boolean = consoleShowAll || level in consoleLevels

    fun fileSave(level: LogLevel): Boolean = fileSaveAll || level in fileLevels
}

class CZURAppInfo(val versionCode: Long, val versionName: String) {
    companion object {
        fun errorInfo(): CZURAppInfo = CZURAppInfo(-1L, "unknown")
    }
}
