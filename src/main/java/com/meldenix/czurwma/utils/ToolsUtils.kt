/*
 * Holds EditText input-filter extensions, case-insensitive matching after PinyinUtils.toDbc
 * conversion, byte-to-hex conversion, and a startup routine that passes one Application to four
 * initializers in a fixed order. Each add*Filter helper keeps filters of other types and leaves
 * exactly one filter of its own type, at the end.
 */
package com.meldenix.czurwma.utils

import android.app.Application
import android.widget.EditText
import com.blankj.utilcode.util.Utils
import com.meldenix.czurwma.eshare.transmitfile.DiskLruCacheManager
import com.meldenix.czurwma.preferences.VersionPreferences

fun initializeInit(application: Application) {
    AppInitUtils.initCZURLog(application)
    VersionPreferences.init(application)
    Utils.init(application)
    DiskLruCacheManager.init(application)
}

fun EditText.addNoSpaceFilter() {
    filters = if (filters.isNullOrEmpty()) {
        arrayOf(NoSpaceFilter())
    } else {
        filters.filterNot { it is NoSpaceFilter }.toTypedArray() + NoSpaceFilter()
    }
}

fun EditText.addNoMinusFilter() {
    filters = if (filters.isNullOrEmpty()) {
        arrayOf(NoMinusFilter())
    } else {
        filters.filterNot { it is NoMinusFilter }.toTypedArray() + NoMinusFilter()
    }
}

/**
 * 返回转换后的字符串是否包含指定字符串（忽略大小写）
 */
fun String.isPinyinContains(string: String): Boolean {
    // The !! throws NullPointerException if toDbc returns null for either string.
    val dbString = PinyinUtils.toDbc(string)!!
    val dbName = PinyinUtils.toDbc(this)!!
    return dbName.indexOf(dbString, 0, true) != -1
}

fun EditText.addNoEmojiFilter() {
    filters = if (filters.isNullOrEmpty()) {
        arrayOf(NoEmojiFilter())
    } else {
        filters.filterNot { it is NoEmojiFilter }.toTypedArray() + NoEmojiFilter()
    }
}

fun bytesToHexString(src: ByteArray?): String? {
    //字节数组转换为小写16进制字符串
    val stringBuilder = StringBuilder("")
    // Null and empty arrays both give null rather than an empty string.
    if (src == null || src.isEmpty()) {
        return null
    }
    for (i in src.indices) {
        // Masking turns negative bytes into 0..255, and single-digit values get a leading 0, so
        // bytes 0x0A and -1 give "0aff".
        val v = src[i].toInt() and 0xFF
        val hv = Integer.toHexString(v)
        if (hv.length < 2) {
            stringBuilder.append(0)
        }
        stringBuilder.append(hv)
    }
    return stringBuilder.toString()
}
