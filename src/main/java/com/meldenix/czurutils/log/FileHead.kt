/*
 * Builds a plain-text header block for log files, framed by start and end marker lines that carry
 * name. toString(tmpParams) writes the per-call parameters first, then fixed device and app
 * version lines, then customParams in insertion order. Keys are padded to 19 characters so the
 * separators line up. appendParams pads keys when they are stored, so customParams are written out
 * unchanged.
 */
package com.meldenix.czurutils.log

import android.os.Build

/**
 * 生成日志文件头，包含临时参数、设备信息、App版本信息以及自定义参数
 */
class FileHead {
    companion object {
        private const val PARAM_SEPARATOR = ": "
    }

    /**
     * 标题
     */
    var name = ""

    /**
     * Map参数
     * 使用LinkedHashMap保证顺序
     */
    var customParams = linkedMapOf<String, String>()

    fun appendParams(key: String, value: String) {
        // Blank keys or values are dropped silently. A repeated key overwrites the earlier value
        // but keeps its first position in the LinkedHashMap.
        if (key.isBlank() || value.isBlank()) {
            return
        }
        // 19 is the width of "Device Manufacturer", the longest fixed label; for example "User"
        // gets 15 trailing spaces. Longer keys are not truncated.
        customParams[key.padEnd(19)] = value
    }

    fun toString(tmpParams: Map<String, String>?): String {
        val fileHeadBuilder = StringBuilder()
        fileHeadBuilder.append("************* $name Head-START ****************")
        fileHeadBuilder.append('\n')
        tmpParams?.forEach { (key, value) ->
            fileHeadBuilder
                .append(key.padEnd(19))
                .append(PARAM_SEPARATOR)
                .append(value)
                .append('\n')
        }
        fileHeadBuilder
            .append("Device Manufacturer$PARAM_SEPARATOR")
            .append(Build.MANUFACTURER)
            .append('\n')
        fileHeadBuilder
            .append("Device Brand       $PARAM_SEPARATOR")
            .append(Build.BRAND)
            .append('\n')
        fileHeadBuilder
            .append("Device Model       $PARAM_SEPARATOR")
            .append(Build.MODEL)
            .append('\n')
        fileHeadBuilder
            .append("Android Version    $PARAM_SEPARATOR")
            .append(Build.VERSION.RELEASE)
            .append('\n')
        fileHeadBuilder
            .append("Android SDK        $PARAM_SEPARATOR")
            .append(Build.VERSION.SDK_INT)
            .append('\n')
        fileHeadBuilder
            .append("App VersionName    $PARAM_SEPARATOR")
            .append(appVersionInfo.versionName)
            .append('\n')
        fileHeadBuilder
            .append("App VersionCode    $PARAM_SEPARATOR")
            .append(appVersionInfo.versionCode)
            .append('\n')
        customParams.forEach { (key, value) ->
            fileHeadBuilder
                .append(key)
                .append(PARAM_SEPARATOR)
                .append(value)
                .append('\n')
        }
        fileHeadBuilder.append("************* $name Head-END ****************")
        fileHeadBuilder.append('\n')
        return fileHeadBuilder.toString()
    }

    override fun toString(): String {
        return toString(null)
    }
}
