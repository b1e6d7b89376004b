/*
 * Streams an InputStream as an OkHttp request body and reports running byte counts to a
 * ProgressListener while copying. writeTo wraps the stream in a ForwardingSource that limits each
 * read to bufferSize and calls update after every read, including the final -1 read with done set
 * to true. contentLength returns the fileLength supplied by the caller rather than measuring the
 * stream.
 */
package com.meldenix.starry.device.file.server

import java.io.IOException
import java.io.InputStream
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSource
import okio.source

/**
 * 带进度回调的请求体
 */
class ProgressRequestBody(
    private val inputStream: InputStream,
    private val mimeType: String,
    private val fileLength: Long,
    private var uploadedBytes: Long,
    private val progressListener: ProgressListener) : RequestBody() {

    companion object {
        private const val KB = 1024L
        private const val MB = KB * KB
    }
    val bufferSize = KB

    override fun contentType(): MediaType {
        // mimeType must parse as a media type, since a null result fails the non-null assertion.
        return mimeType.toMediaTypeOrNull()!!
    }

    override fun contentLength(): Long {
        return fileLength
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val source = inputStream.source()
        val forwardingSource: ForwardingSource = object : ForwardingSource(source) {
            // 当前读取字节数
            var totalBytesRead = 0L
            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                // 返回这次读到的字节数.若没有更多的数据则返回-1
                val read = super.read(sink, bufferSize.coerceAtMost(byteCount))
                // An end-of-stream result of -1 adds 0, so the total counts only bytes actually
                // copied.
                totalBytesRead += if (read != -1L) read else 0L
                progressListener.update(totalBytesRead, contentLength(), read == -1L)
                return read
            }
        }
        // Each pass copies up to 1024 bytes and emits them, so a 2500-byte stream reads 1024, 1024
        // and 452 bytes, then -1.
        while (forwardingSource.read(sink.buffer, bufferSize) != -1L) {
            sink.emit()
        }
        sink.flush()
    }

    interface ProgressListener {
        /**
         * 更新进度
         * @param bytesRead       读取字节
         * @param contentLength   总大小
         * @param done            是否完成
         */
        fun update(bytesRead: Long, contentLength: Long, done: Boolean)
    }

}
