/*
 * Top-level string constants naming download states, with no class.
 */
package com.meldenix.czurwma.common

const val DOWNLOAD = "download"
const val DONE = "done"
const val PAUSE = "pause"
const val FAIL = "fail"
