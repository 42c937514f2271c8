/*
 * Holds one eagerly created AppContext whose isDebug reads
 * DataTransferStation.settings.isDebuggerEnabled on every access, so later host changes show at
 * once.
 */
package com.melteno.common

import com.melteno.googlead.common.model.DataTransferStation

/**
 * 应用级的公共状态。
 */
class AppContext private constructor() {
    /** 调试模式跟随宿主传入的调试开关。 */
    val isDebug: Boolean
        get() = DataTransferStation.settings.isDebuggerEnabled

    companion object {
        private val instance = AppContext()

        @JvmStatic
        fun getInstance(): AppContext = instance
    }
}
