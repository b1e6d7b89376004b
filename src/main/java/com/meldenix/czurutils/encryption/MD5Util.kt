/*
 * Computes lowercase hex MD5 digests of files, content URIs, streams and UTF-8 strings on the IO
 * dispatcher. The File and Uri versions open a stream, hand it to InputStream.md5 and close it
 * through use. InputStream.md5 reads to the end but leaves closing to its caller.
 */
package com.meldenix.czurutils.encryption

import android.net.Uri
import com.meldenix.czurutils.global.globalAppCtx
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun File.md5() : String = withContext(Dispatchers.IO) {
    // Missing paths and directories fail early with IllegalArgumentException.
    if (!this@md5.exists() || !this@md5.isFile)
        throw IllegalArgumentException("文件不存在/不是文件")

    FileInputStream(this@md5).use {
        it.md5()
    }
}

/**
 * Uri.md5()
 * 获取 Uri 对应的本地文件的 MD5 得到的十六进制字符串
 */
suspend fun Uri.md5() : String = withContext(Dispatchers.IO) {
    // A null stream from the content resolver also becomes IllegalArgumentException.
    globalAppCtx.contentResolver.openInputStream(this@md5)?.use {
        it.md5()
    } ?: throw IllegalArgumentException("文件不存在/不是文件")
}

/**
 * 获取文件的MD5得到的十六进制字符串
 * 流不会被关闭
 */
suspend fun InputStream.md5() : String = withContext(Dispatchers.IO) {
    val buffer = ByteArray(1024)
    var bytesRead: Int
    val md5 = MessageDigest.getInstance("MD5")
    do {
        bytesRead = this@md5.read(buffer)
        if (bytesRead != -1) {
            // Only the first bytesRead bytes of each chunk are hashed, so a short final read adds
            // no stale buffer data.
            md5.update(buffer, 0, bytesRead)
        }
    } while (bytesRead != -1)

    val digest = md5.digest()
    val md5Hex = StringBuilder()
    for (byte in digest) {
        // Masking with 0xFF maps byte -1 to 255, giving "ff". Padding turns 10 into "0a", so each
        // digest is 32 characters.
        val hex = Integer.toHexString((byte.toInt() and 0xFF))
        md5Hex.append(hex.padStart(2, '0'))
    }

    md5Hex.toString()
}

/**
 * 获取[this]得到的MD5结果
 */
suspend fun String.md5() : String = withContext(Dispatchers.IO) {

    val md5 = MessageDigest.getInstance("MD5")
    val digest = md5.digest(this@md5.toByteArray(Charsets.UTF_8))
    val md5Hex = StringBuilder()
    for (byte in digest) {
        val hex = Integer.toHexString(byte.toInt() and 0xFF)
        md5Hex.append(hex.padStart(2, '0'))
    }
    md5Hex.toString()
}
