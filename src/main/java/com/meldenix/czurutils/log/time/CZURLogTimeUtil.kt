/*
 * Times one block of code and logs its duration through outputLog.
 */
package com.meldenix.czurutils.log.time

import com.meldenix.czurutils.log.CZURLogConfig
import com.meldenix.czurutils.log.LogLevel
import com.meldenix.czurutils.log.outputLog

/**
 * StopWatch Worker
 * Take Time Code Block
 */
inline fun logTakeTime(
    tag: String = CZURLogConfig.configTag,
    expendMsg: String = "",
    level: LogLevel = LogLevel.D,
    block: () -> Unit
) {
    val startTime = System.currentTimeMillis()
    val extMessage = if (expendMsg.isEmpty()) "" else "[$expendMsg]"
    // The finally logs even when the block throws or returns non-locally from this inline call,
    // and the exception still propagates.
    try {
        block()
    } finally {
        val totalTime: Long = System.currentTimeMillis() - startTime
        outputLog(level, tag, "TakeTime$extMessage: ${totalTime}ms", tr = null)
    }
}
