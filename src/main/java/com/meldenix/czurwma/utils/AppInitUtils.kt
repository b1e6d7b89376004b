/*
 * Configures the shared log utility for the application, using the CZUR tag. Every message goes to
 * both the console and a file, with headers and argument indices shown. Log files are kept in the
 * log folder under CZURConstants.MIRROR_PATH, each starting with a file head.
 */
package com.meldenix.czurwma.utils

import android.app.Application

import com.meldenix.czurutils.log.initLogUtil
import com.meldenix.czurwma.common.CZURConstants

import java.io.File

const val CZURLogTag = "CZUR"

object AppInitUtils {

    @JvmStatic
    fun initCZURLog(application: Application) {
        initLogUtil(application) {
            configTag = CZURLogTag
            logOutputSwitch {
                fileSaveAll = true
                consoleShowAll = true
            }
            logStyle {
                showHeader = true
                showArgIndex = true
            }
            logSaveConfig {
                customLogSaveDir = File(CZURConstants.MIRROR_PATH, "log/")
                maxSaveDays = 7
                maxFileCount = 5
                // 1024 * 1024 * 5 is 5,242,880 bytes, or 5 MiB per file.
                maxFileSizeInByte = 1024 * 1024 * 5
                logFileExtension = "log"
                showInfoEachLine = false
                logFileHead {
                    addFileHead = true
                }
            }
        }
    }

}
