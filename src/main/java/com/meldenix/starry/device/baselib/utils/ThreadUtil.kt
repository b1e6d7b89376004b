/*
 * Threading helpers: read the current process name, test for the main thread, and run blocks on it
 * via a lazy main-looper Handler or a shared lazy MainScope. Both paths queue the block instead of
 * running it inline.
 */
package com.meldenix.starry.device.baselib.utils

import android.app.Application
import android.os.Build
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * android 线程简单版本工具
 */

///////////////////////////////////////////////////////////////////////////
// 获取当前进程名
///////////////////////////////////////////////////////////////////////////
fun getProcessName(): String {
    // The result is an empty string when the lookup yields null or throws.
    var processName = ""
    try {
        processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Application.getProcessName() ?: return processName
        } else {
            // Below Android P, reflection calls a static ActivityThread method, so invoke takes a
            // null receiver.
            Class.forName("android.app.ActivityThread").getMethod("currentProcessName")
                .invoke(null)?.toString() ?: return processName
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return processName
}

// 获取当前线程名。
val currentThreadName: String get() = Thread.currentThread().name

///////////////////////////////////////////////////////////////////////////
// 在主线程中执行任务
///////////////////////////////////////////////////////////////////////////
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

// 是否在主线程。
fun inMainThread(): Boolean = Looper.getMainLooper().isCurrentThread

fun doOnUIThread(block: () -> Unit) {
    mainHandler.post(block)
}


///////////////////////////////////////////////////////////////////////////
// Kotlin 协程 在主线程执行
///////////////////////////////////////////////////////////////////////////
private val mainScope by lazy { MainScope() }

/**
 * The Job is dropped, so callers cannot cancel or await it.
 */
fun onMainScope(block: CoroutineScope.() -> Unit) {
    mainScope.launch { block() }
}

/**
 * Like onMainScope, but the block may call suspend functions.
 */
fun onSuspendMainScope(block: suspend CoroutineScope.() -> Unit) {
    mainScope.launch { block() }
}
