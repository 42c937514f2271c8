/*
 * Every level checks DGAdLogFilter.shouldPrint with the tag before writing, so a filtered tag is
 * silenced at all four levels alike.
 */
package com.melteno.googlead.common.utils

import android.util.Log

/**
 * SDK 日志：经 DGAdLogFilter 过滤后输出到 android.util.Log。
 */
object DGAdLog {
    fun d(tag: String, message: String) {
        if (DGAdLogFilter.shouldPrint(tag)) Log.d(tag, message)
    }

    fun i(tag: String, message: String) {
        if (DGAdLogFilter.shouldPrint(tag)) Log.i(tag, message)
    }

    fun w(tag: String, message: String) {
        if (DGAdLogFilter.shouldPrint(tag)) Log.w(tag, message)
    }

    fun e(tag: String, message: String) {
        if (DGAdLogFilter.shouldPrint(tag)) Log.e(tag, message)
    }
}
