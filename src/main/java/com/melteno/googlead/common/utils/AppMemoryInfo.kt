/*
 * Reads total device RAM from ActivityManager.MemoryInfo. The result is in bytes, while
 * settings.memory holds GB, so callers must convert.
 */
package com.melteno.googlead.common.utils

import android.app.ActivityManager
import android.content.Context

object AppMemoryInfo {
    /** 设备总内存（字节）。 */
    @JvmStatic
    fun getTotalMemory(context: Context): Long {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo.totalMem
    }
}
