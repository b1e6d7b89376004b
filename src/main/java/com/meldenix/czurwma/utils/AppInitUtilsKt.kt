package com.meldenix.czurwma.utils

/**
 * Tag applied to every log line configured in initCZURLog.
 */
const val CZURLogTag = "CZUR"
