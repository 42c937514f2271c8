/*
 * Builds one MaxFullScreenUnit per configured id and keeps each unit loading. Every load goes
 * through load(), which drops it once the placement is disabled and queues it while paused until
 * resume. A failed unit retries after a growing delay, and a closed one reloads at once. show
 * picks among the units that hold an ad, either by transactionId or by highest eCPM.
 */
package com.melteno.maxalgo_01.obf

import android.app.Activity

import com.melteno.googlead.common.listener.DynamicMaxPlacement
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.strategy.max.MaxHelper
import com.melteno.strategy.max.obf.MaxFullScreenUnit

import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * algo_01_density：配置的每个 MAX 广告位各保持一条缓存广告。失败的广告位按退避重试（同普通 MAX 广告），
 * 展示结束后重新加载；展示时用 transactionId 指定的广告，未指定时用 eCPM 最高的广告。
 */
internal class MaxPlacement01(
    maxUnitSet: AlgorithmHelper.MaxUnitSet,
    activity: Activity,
    strategy: PriceGradeStrategy,
) : DynamicMaxPlacement, MaxFullScreenUnit.Callback {
    private val adType = maxUnitSet.adType
    /**
     * Only the interstitial and rewarded types get units. Any other type yields an empty list,
     * which loadAd treats as an invalid config and disables the placement.
     */
    private val units = maxUnitSet.adUnitIds
        .takeIf { adType == DGAdType.Interstitial || adType == DGAdType.RewardedVideo }
        .orEmpty()
        .map { MaxFullScreenUnit(activity, adType, it, { ecpm -> strategy.resolve(adType, ecpm) }, this) }
    private val retryAttempts = mutableMapOf<MaxFullScreenUnit, Int>()
    private val pendingLoads = mutableSetOf<MaxFullScreenUnit>()
    private var paused = false
    private var disabled = false

    override fun loadAd() {
        if (units.isEmpty()) {
            disabled = true
            MaxHelper.onInvalidConfig(adType, "algo_01_density")
            return
        }
        units.forEach(::load)
    }

    // 暂停中记下，resume 后加载
    private fun load(unit: MaxFullScreenUnit) {
        if (disabled) return
        if (paused) {
            // pendingLoads is a set, so a unit queued several times during one pause is still
            // loaded only once on resume.
            pendingLoads += unit
            return
        }
        unit.load()
    }

    override fun pause() {
        paused = true
    }

    override fun resume() {
        paused = false
        // The set is copied before it is cleared, so it can change while the queued loads run.
        val pending = pendingLoads.toList()
        pendingLoads.clear()
        pending.forEach(::load)
    }

    override fun disableAd() {
        disabled = true
        // Retries that are already posted still fire later, but they stop at the disabled check in
        // load.
        pendingLoads.clear()
    }

    // 展示 transactionId 对应的缓存广告；未指定时展示 eCPM 最高的广告
    override fun show(token: String, adPlatform: Long?, transactionId: String?) {
        val unit = if (transactionId != null) {
            units.firstOrNull { it.loadedInfo?.transactionId == transactionId }
        } else {
            // A unit whose ad has no eCPM ranks as 0.0.
            units.filter { it.loadedInfo != null }.maxByOrNull { it.loadedInfo?.ecpm ?: 0.0 }
        }
        if (unit?.show(token) != true) DGAdLog.e(TAG, "algo_01 ${adType.name} 没有可展示的广告, transactionId=$transactionId")
    }

    override fun hideBanner() = Unit

    override fun setBannerPosition(isTop: Boolean) = Unit

    override fun onLoaded(unit: MaxFullScreenUnit, info: DGAdInfo) {
        // A success resets the attempt count, so the next failure waits 6 s again.
        retryAttempts.remove(unit)
    }

    // 指数退避，最少 6 秒，最多 64 秒
    override fun onLoadFailed(unit: MaxFullScreenUnit) {
        val attempt = (retryAttempts[unit] ?: 0) + 1
        retryAttempts[unit] = attempt
        // Example: attempts 1 and 2 give 2 s and 4 s, both raised to 6 s. Attempt 3 gives 8 s,
        // attempt 4 gives 16 s and attempt 5 gives 32 s, and attempt 6 or later stays at 64 s.
        val delaySeconds = max(6.0, 2.0.pow(min(6, attempt))).toLong()
        DGAdLog.d(TAG, "algo_01 ${adType.name} ${unit.adUnitId} ${delaySeconds}s 后重试")
        DGAdHandler.postInMain({ load(unit) }, TimeUnit.SECONDS.toMillis(delaySeconds))
    }

    override fun onClosed(unit: MaxFullScreenUnit, info: DGAdInfo, failed: Boolean) = load(unit)

    private companion object {
        const val TAG = "MaxAlgo01"
    }
}
