/*
 * Starts the SDK. init runs the DGAdLogFilter, UserProfileService and DGAdTAHelper initializers,
 * registers the host listener and calls logVersions on whichever version-log class is present. It
 * then creates or reuses one tactic instance and initializes it. pause and resume write the shared
 * isPaused flag and forward to the tactic; before the first init they only touch the flag.
 */
package com.melteno.googlead.common

import android.app.Activity

import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdManager
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.userprofile.UserProfileService
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLogFilter
import com.melteno.googlead.event.ta.DGAdTAHelper

/**
 * 宿主入口：宿主先填好 DataTransferStation.settings，再调用 init；之后直接使用返回的 DGAdManager，
 * 并把自身的 onPause/onResume 传给 pause/resume。
 */
object DGAdSDK {
    private const val TACTIC_CLASS = "com.melteno.griffin.GriffinTactic"

    /** 各聚合组合包生成的版本日志；应用只带其中的一个，按类名查找。 */
    private val VERSION_LOG_CLASSES = listOf("big", "middle", "low", "russia")
        .map { "com.melteno.${it}mediationcombine.GeneratedVersionLogs" }

    private var manager: DGAdManager? = null

    fun init(activity: Activity, listener: DGAdManagerListener): DGAdManager {
        DGAdLogFilter.initialize(activity)
        UserProfileService.initialize(activity)
        DGAdTAHelper.init(activity)
        // The listener is added only if absent, so calling init twice with the same listener does
        // not double its callbacks.
        DGAdHandler.adManagerListener.add(listener)
        VERSION_LOG_CLASSES.forEach { name ->
            runCatching { Class.forName(name) }.getOrNull()?.let { logs ->
                logs.getMethod("logVersions").invoke(logs.getField("INSTANCE").get(null))
            }
        }
        // A second init reuses the cached tactic but still calls its init again with the new
        // activity.
        val tactic = manager ?: (Class.forName(TACTIC_CLASS).getDeclaredConstructor().newInstance() as DGAdManager)
            .also { manager = it }
        tactic.init(activity)
        return tactic
    }

    fun pause() {
        DataTransferStation.contextData.isPaused = true
        manager?.pause()
    }

    fun resume() {
        // 先清除暂停标记，延迟的聚合创建才会在 resume 中进行
        DataTransferStation.contextData.isPaused = false
        manager?.resume()
    }
}
