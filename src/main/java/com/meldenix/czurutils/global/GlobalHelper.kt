package com.meldenix.czurutils.global

import android.content.Context
import kotlin.properties.Delegates

/**
 * 建议保存Application的Context，直接使用Activity的Context，可能会造成无法被GC回收，导致内存泄漏
 */
var globalAppCtx by Delegates.notNull<Context>()
