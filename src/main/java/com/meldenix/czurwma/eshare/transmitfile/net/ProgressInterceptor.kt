/*
 * An OkHttp interceptor that lets the request proceed unchanged and wraps the response body in a
 * ProgressResponseBody bound to the given listener.
 */
package com.meldenix.czurwma.eshare.transmitfile.net

import com.meldenix.starry.device.file.server.ProgressResponseBody

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class ProgressInterceptor(private val progressListener: ProgressResponseBody.ProgressListener): Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // Throws if the response has no body.
        return response.newBuilder().body(ProgressResponseBody(response.body!!, progressListener)).build()
    }
}
