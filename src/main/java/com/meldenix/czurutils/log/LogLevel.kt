/*
 * Pairs each log level with its android.util.Log priority constant and the short and full names
 * used when formatting.
 */
package com.meldenix.czurutils.log

import android.util.Log

enum class LogLevel(
    val priority: Int,
    val simpleName: String, val fullName: String
) {
    V(Log.VERBOSE, "V", "VERBOSE"),
    D(Log.DEBUG, "D", "DEBUG"),
    I(Log.INFO, "I", "INFO"),
    W(Log.WARN, "W", "WARN"),
    E(Log.ERROR, "E", "ERROR"),
    A(Log.ASSERT, "A", "ASSERT")
}
