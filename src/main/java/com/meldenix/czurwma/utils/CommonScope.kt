/*
 * Describes an object that owns a Job and a CoroutineScope and launches coroutines through them.
 */
package com.meldenix.czurwma.utils

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job

interface CommonScope {
    val job: Job
    val scope: CoroutineScope

    /**
     * Has the same shape as CoroutineScope.launch, with an empty context and DEFAULT start as
     * defaults; implementations decide how the returned Job relates to job.
     */
    fun launch(
        context: CoroutineContext = EmptyCoroutineContext,
        start: CoroutineStart = CoroutineStart.DEFAULT,
        block: suspend CoroutineScope.() -> Unit,
    ): Job
}
