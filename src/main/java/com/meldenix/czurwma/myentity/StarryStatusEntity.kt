/*
 * Immutable flag set whose four switches all default to false when omitted.
 */
package com.meldenix.czurwma.myentity

data class StarryStatusEntity(
    val enableShareFile: Boolean = false,
    val enableTransMeeting: Boolean = false,
    val cpuHigh: Boolean = false,
    val diskSpaceNotEnough: Boolean = false
)
