/*
 * Function object that builds a new single-worker ExecutorService on every call.
 */
package com.meldenix.czurwma.eshare

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

internal object SingleThreadExecutorFactory : () -> ExecutorService {

    override fun invoke(): ExecutorService {
        return Executors.newSingleThreadExecutor()
    }
}
