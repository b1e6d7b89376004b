/*
 * Immutable update details; build number and software size arrive as strings.
 */
package com.meldenix.czurwma.entity

data class CheckUpdateInfoData(
    val buildNumber: String,
    val downloadUrl: String,
    val isForce: Boolean,
    val releaseDate: String,
    val softwareSize: String
)
