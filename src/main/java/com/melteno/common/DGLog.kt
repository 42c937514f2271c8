/*
 * Writes debug lines straight to android.util.Log without the tag filtering that DGAdLog applies.
 */
package com.melteno.common

import android.util.Log

/**
 * 公共模块的日志。
 */
object DGLog {
    @JvmStatic
    fun d(tag: String, message: String) {
        Log.d(tag, message)
    }
}
