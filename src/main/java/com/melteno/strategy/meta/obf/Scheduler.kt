/*
 * Times Meta placement tasks on the main thread through DGAdHandler; because post cancels the same
 * Runnable first, rescheduling a task replaces its earlier pending run.
 */
package com.melteno.strategy.meta.obf

import com.melteno.googlead.common.utils.DGAdHandler

import java.util.concurrent.TimeUnit

/**
 * Meta 展示点的主线程定时：同一任务重新安排时先取消旧的。
 */
internal object Scheduler {
    /** 已加载广告的有效期，与 AdCacheManager 对 Facebook 平台广告的 45 分钟一致。 */
    val AD_EXPIRY_MS = TimeUnit.MINUTES.toMillis(45)

    fun post(task: Runnable, delayMs: Long) {
        DGAdHandler.cancelRunnable(task)
        DGAdHandler.postInMain(task, delayMs)
    }

    fun cancel(task: Runnable) {
        DGAdHandler.cancelRunnable(task)
    }
}
