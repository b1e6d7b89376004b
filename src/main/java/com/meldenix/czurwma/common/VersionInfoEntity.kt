/*
 * Holds app version data read by Gson, mapping the JSON keys build, version, package and notes.
 */
package com.meldenix.czurwma.common

import com.google.gson.annotations.SerializedName

data class VersionInfoEntity(
    @SerializedName("build") val versionCode: Int,
    @SerializedName("version") val versionName: String,
    @SerializedName("package") val packageUrl: String,
    @SerializedName("notes") val notes:String
)
