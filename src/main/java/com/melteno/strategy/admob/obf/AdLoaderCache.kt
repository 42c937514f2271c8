/*
 * Holds one ad type's requests in flight and its loaded ads, keyed by unit and by transactionId.
 * It also spaces shows with the elapsed-realtime clock, which keeps counting through deep sleep
 * and ignores wall-clock changes.
 */
package com.melteno.strategy.admob.obf

import android.os.SystemClock
import com.melteno.googlead.common.model.DGAdInfo

/**
 * 一种广告类型的请求与已加载广告；两次展示至少相隔 showIntervalMs。
 */
class AdLoaderCache(private val showIntervalMs: Long) {
    /** 进行中的请求，按广告位。 */
    val requests = mutableMapOf<String, Request>()
    /** 已加载未展示的广告，按 transactionId。 */
    val loadedAds = mutableMapOf<String, LoadedAd>()
    private var lastShowAt: Long? = null

    /**
     * With no show yet it allows at once. With showIntervalMs 30000 and a show 20 s ago, it blocks
     * for 10 s more.
     */
    fun canShow(): Boolean = lastShowAt.let { it == null || SystemClock.elapsedRealtime() - it >= showIntervalMs }

    fun markShown() {
        lastShowAt = SystemClock.elapsedRealtime()
    }

    /** 取消后，请求的回调被忽略。 */
    class Request {
        var cancelled = false
            private set

        fun cancel() {
            cancelled = true
        }
    }

    class LoadedAd(val info: DGAdInfo, val ad: Any)
}
