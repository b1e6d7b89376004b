/*
 * Wraps a response body so that every read through source() also reports the running byte count to
 * the listener. Content type and length pass through unchanged.
 */
package com.meldenix.starry.device.file.server

import java.io.IOException
import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.buffer

/**
 * 带进度回调的响应体
 */
class ProgressResponseBody(
    private val responseBody: ResponseBody,
    private val progressListener: ProgressListener) : ResponseBody() {

    /**
     * Lazy, so every caller of source() shares one wrapper and one running total.
     */
    private val bufferedSource: BufferedSource by lazy {
        object : ForwardingSource(responseBody.source()) {
            var totalBytesRead = 0L
            @Throws(IOException::class)
            override fun read(sink: Buffer, byteCount: Long): Long {
                val read = super.read(sink, byteCount)
                // The end-of-stream read returns -1 and adds nothing; on that read the listener
                // gets done = true.
                totalBytesRead += if (read != -1L) read else 0L
                // contentLength() is -1 when the length is unknown, so a listener cannot always
                // work out a share.
                progressListener.update(totalBytesRead, contentLength(), read == -1L)
                return read
            }
        }.buffer()
    }

    override fun contentType(): MediaType? = responseBody.contentType()

    override fun contentLength(): Long = responseBody.contentLength()

    override fun source(): BufferedSource = bufferedSource

    interface ProgressListener {
        fun update(bytesRead: Long, contentLength: Long, done: Boolean)
    }
}
