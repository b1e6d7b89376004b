/*
 * Keeps a disk LRU cache of byte arrays in a named cache subdirectory, capped at 10 MB with one
 * value per key. init must run before any other call, because diskLruCache is lateinit.
 * checkDiskLruCache and writeDiskLruCache take a raw key, hash it with cleanString and return that
 * cache key, or an empty string when nothing is stored or written. readDiskLruCache takes that
 * returned key unchanged.
 */
package com.meldenix.czurwma.eshare.transmitfile

import android.content.Context
import android.os.Environment
import com.jakewharton.disklrucache.DiskLruCache
import java.io.File
import java.io.IOException
import java.security.MessageDigest

object DiskLruCacheManager {
    lateinit var diskLruCache :DiskLruCache
    @JvmStatic
    fun init(context: Context) {

        diskLruCache = DiskLruCache.open(
            getDiskCacheDir(context, "TransmitFileListThumbImageCache"),
            1/*app版本*/,
            1/*对应一个key有几个缓存文件*/, 10 * 1024 * 1024/*最大缓存容量*/ )

    }
    /**
     * Picks the external cache directory when external storage is mounted or not removable, and
     * the internal cache directory otherwise.
     */
    private fun getDiskCacheDir(context: Context, uniqueName: String): File {
        val cachePath: String =
            if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState() || !Environment.isExternalStorageRemovable()) {
                context.externalCacheDir!!.path
            } else {
                context.cacheDir.path
            }
        return File(cachePath + File.separator + uniqueName)
    }

    @JvmStatic
    fun readDiskLruCache(key: String):ByteArray?{
        // key is one that checkDiskLruCache or writeDiskLruCache returned, already a cache key.
        val bitmapKey = key
        // get returns null when no entry exists for the key, so the method then returns null.
        val snapshot = diskLruCache.get(bitmapKey)
        var byteArray:ByteArray? = null
        if (snapshot != null){
            // use closes the snapshot after the bytes are read, which releases its stream.
            snapshot.use {
                val inputStream = it.getInputStream(0)
                byteArray = inputStream.readBytes() //读取diskLruCache缓存图片
            }
        }
        return byteArray
    }


    @JvmStatic
    @Throws(IOException::class)
    fun checkDiskLruCache(key: String):String{
        val bitmapKey = cleanString(key)
        val snapshot = diskLruCache.get(bitmapKey)
        // Only whether an entry exists matters here, so the snapshot is closed at once.
        snapshot?.close()
        return if (snapshot != null){
            bitmapKey
        }else{
            ""
        }
    }

    //清理无效字符
    fun cleanString(input: String): String {
        // 只保留a-z，0-9，下划线和短横线. The input's MD5 in hex has only such characters and 32 of
        // them, so each input keeps its own key whatever its case, dots, spaces or length.
        var cleaned = MessageDigest.getInstance("MD5").digest(input.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }.replace(Regex("[^a-z0-9_-]"), "")
        // 如果清理后的字符串长度超过64，则截取前64个字符，否则返回清理后的字符串
        return if (cleaned.length > 64) {
            cleaned.substring(0, 64)
        } else {
            cleaned
        }
    }

    @JvmStatic
    @Throws(IOException::class)
    fun writeDiskLruCache(key: String,bitmapBytes:ByteArray?):String{
        val bitmapKey = cleanString(key) //避免key字符不合规范
        // edit returns null while another edit on the same key is open, which leads to the else
        // branch.
        val editor = diskLruCache.edit(bitmapKey)
        return if (editor != null && bitmapBytes != null) {
            val outputStream = editor.newOutputStream(0)//index是自定义的，index 0索引使用getInputStream(0)读取 ，index 1索引使用getInputStream(1)读取
            try {
                outputStream.use { it.write(bitmapBytes) }
            } catch (e: IOException) {
                editor.abort() // frees the key for later edits
                throw e
            }
            // Commit publishes the entry so that readDiskLruCache can find it under bitmapKey.
            editor.commit() //提交更新
            bitmapKey
        }else{
            // Aborting when the bytes are null releases the editor, so the key is not left locked
            // for later writes.
            editor?.abort()
            diskLruCache.remove(bitmapKey) //无法写入时移除该key对应的缓存
            ""
        }
    }
}
