/*
 * Reads host debug overrides only while the debugger setting is on. Otherwise, or when the key is
 * missing, the caller's default comes back unchanged.
 */
package com.melteno.googlead.common.utils

import com.melteno.googlead.common.model.DataTransferStation

/**
 * 读取调试设置中的值；调试未开启时返回默认值。
 */
fun fetchStringValue(key: String, default: String): String {
    if (!DataTransferStation.settings.isDebuggerEnabled) return default
    return DataTransferStation.getDebugSettings().optString(key, default)
}

fun fetchBooleanValue(key: String, default: Boolean): Boolean {
    if (!DataTransferStation.settings.isDebuggerEnabled) return default
    return DataTransferStation.getDebugSettings().optBoolean(key, default)
}
