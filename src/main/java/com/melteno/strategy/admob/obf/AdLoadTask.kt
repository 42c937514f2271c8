/*
 * Runs load rounds for one ad type on DGAdHandler. start stores the round callback and runs it at
 * once. scheduleRetry posts a delayed rerun whose delay grows with failedRounds, and stop cancels
 * that rerun and drops the callback. A run that comes due while paused is skipped, so
 * resumeLoading is needed to catch up.
 */
package com.melteno.strategy.admob.obf

import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog

/**
 * 一种广告类型的加载调度：立即发起一轮加载，或按策略延时重试。暂停期间到点的加载被跳过，恢复时补一轮。
 */
class AdLoadTask(
    val adType: DGAdType,
    private val intervalMs: Long,
    initialUnitIds: List<String>,
    val policy: AdPolicy,
) {
    /**
     * toList copies the caller's list, so later changes to that list do not change which units
     * load.
     */
    val unitIds: List<String> = initialUnitIds.toList()
    var paused = false
    /** 连续整轮失败的次数；有广告到手时清零。 */
    var failedRounds = 0
    private var loader: (() -> Unit)? = null
    private val retry = Runnable { loadNow() }

    fun start(loader: () -> Unit) {
        this.loader = loader
        loadNow()
    }

    fun loadNow() {
        // Cancelling first means a direct load replaces a pending retry instead of adding a second
        // run.
        DGAdHandler.cancelRunnable(retry)
        if (paused) return
        loader?.invoke()
    }

    fun scheduleRetry() {
        // The count is taken before the delay is computed, so the first failed round gets the base
        // interval.
        failedRounds++
        val delayMs = policy.retryDelayMs(intervalMs, failedRounds)
        DGAdLog.d("AdmobHelper", "AdMob $adType 整轮未填充(第${failedRounds}轮)，${delayMs}ms 后重试")
        // Cancel before post so that at most one retry is ever pending.
        DGAdHandler.cancelRunnable(retry)
        DGAdHandler.postInMain(retry, delayMs)
    }

    fun resumeLoading() = loadNow()

    fun stop() {
        DGAdHandler.cancelRunnable(retry)
        loader = null
    }
}
