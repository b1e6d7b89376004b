package com.meldenix.czurwma.eshare.transmitfile.net

import com.meldenix.starry.device.file.server.ProgressResponseBody
import okhttp3.Interceptor
import okhttp3.Response

class ProgressInterceptor : Interceptor {

    private val progressListener: ProgressResponseBody.ProgressListener

    constructor(progressListener: ProgressResponseBody.ProgressListener) {
        this.progressListener = progressListener
    }


    override fun intercept(chain: Interceptor.Chain): Response {
        val response: Response = chain.proceed(chain.request())
        // Wraps the body so reads report progress to the listener; a response without a body
        // throws here.
        return response.newBuilder().body(
            ProgressResponseBody(
                response.body!!,
                progressListener
            )
        ).build()
    }
}
