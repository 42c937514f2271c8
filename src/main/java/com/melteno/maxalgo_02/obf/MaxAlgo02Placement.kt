/*
 * Runs the algo-02 request loop for one ad type. loadAd checks the config, subscribes to cache
 * invalidation and posts tickRunnable, which calls route and reposts itself. Unit callbacks, show
 * and invalidation update MaxAlgo02RuntimeStateStore, send tracking events and call trigger, which
 * keeps only the latest one-shot route. route reads the user profile and a store snapshot, gets Pq
 * and per-unit probabilities from MaxAlgo02NativeBridge, and draws against them. It loads the
 * chosen unit only if that unit's evaluated state is requestable. pause defers routing until
 * resume, and disableAd cancels both runnables.
 */
package com.melteno.maxalgo_02.obf

import android.app.Activity
import android.os.Bundle

import com.melteno.googlead.common.listener.DynamicMaxPlacement
import com.melteno.googlead.common.model.DGAdAlgo02Event
import com.melteno.googlead.common.model.DGAdEvent
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.googlead.common.userprofile.UserProfileProvider
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.maxalgo_02.config.MaxAlgo02Config
import com.melteno.maxalgo_02.runtime.MaxAlgo02AdUnitAvailability
import com.melteno.maxalgo_02.runtime.MaxAlgo02RuntimeStateStore
import com.melteno.maxalgo_02.selection.MaxAlgo02AdUnitAvailabilityEvaluator
import com.melteno.maxalgo_02.selection.MaxAlgo02DebugRandomController
import com.melteno.nativecore.algo.MaxAlgo02CalculationResult
import com.melteno.nativecore.algo.MaxAlgo02NativeBridge
import com.melteno.strategy.max.MaxHelper
import com.melteno.strategy.max.obf.MaxFullScreenUnit

import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * maxAlgo-02 placement。每轮路由：按请求概率 Pq（缓存最高 eCPM 相对用户 eCPM 均值）决定是否请求，再按广告位基础
 * 概率（底价、用户画像、缓存）与失败次数调整抽选一个广告位，可请求时经 MAX 加载；每个广告位最多缓存一条广告。
 * 路由在 firstRequestDelay 后开始，按 retryTick 周期进行，请求回调、广告消耗、广告位状态变化后各延迟再试一次。
 */
class MaxAlgo02Placement internal constructor(
    private val config: MaxAlgo02Config,
    activity: Activity,
    private val userProfile: UserProfileProvider,
    private val priceGrade: PriceGradeHelper,
    private val randomValueProvider: () -> Double = { Random.nextDouble() },
    private val clock: () -> Long = System::currentTimeMillis,
) : DynamicMaxPlacement {
    private val adType = config.adType
    private val timing = config.routingTimingSeconds
    // Holds per-unit request and cache state; every route reads it through snapshot.
    internal val store = MaxAlgo02RuntimeStateStore(config)
    // Lazy so that callback, which is declared below, is already initialized when the units
    // capture it. The keys are adUnitName, so a duplicate name keeps only the last unit.
    private val units: Map<String, MaxFullScreenUnit> by lazy {
        config.adUnits.associate { unit ->
            unit.adUnitName to MaxFullScreenUnit(activity, adType, unit.adUnitId, { priceGrade.resolve(adType, it) }, callback)
        }
    }
    private var started = false
    private var paused = false
    private var disabled = false
    private var pendingRoute = false
    // First posted after firstRequestDelay, then reposts itself every retryTick seconds until
    // disableAd cancels it. It keeps running while paused, and route then only sets pendingRoute.
    private val tickRunnable = object : Runnable {
        override fun run() {
            route("retry_tick")
            DGAdHandler.postInMain(this, seconds(timing.retryTick))
        }
    }
    // One reason is shared by all triggers: a later trigger replaces both the reason and the
    // pending run, so only the last reason within the delay is routed.
    private var triggerReason = ""
    private val triggerRunnable = Runnable { route(triggerReason) }

    private val callback = object : MaxFullScreenUnit.Callback {
        override fun onLoaded(unit: MaxFullScreenUnit, info: DGAdInfo) {
            val name = nameOf(unit)
            info.responseExtras = Bundle().apply {
                putBoolean("dg_max_algo_02", true)
                putString("dg_algo02_ad_unit_name", name)
            }
            store.markRequestSucceeded(name)
            // A missing transactionId is stored as an empty string, and a missing eCPM as 0.0.
            store.addCachedAd(name, info.transactionId.orEmpty(), info.ecpm ?: 0.0)
            track(DGAdAlgo02Event.OP_REQUEST_SUCCESS, name)
            track(DGAdAlgo02Event.OP_CACHE_ADDED, name, DGAdAlgo02Event.PROPERTY_CHANGED_AD to info, DGAdAlgo02Event.PROPERTY_INVENTORY to inventory())
            trigger("network_callback", timing.networkCallbackTriggerDelay)
        }

        override fun onLoadFailed(unit: MaxFullScreenUnit) {
            val name = nameOf(unit)
            store.markRequestFailed(name, clock())
            track(DGAdAlgo02Event.OP_REQUEST_FAIL, name)
            trigger("network_callback", timing.networkCallbackTriggerDelay)
        }

        override fun onDisplayed(unit: MaxFullScreenUnit, info: DGAdInfo) =
            track(DGAdAlgo02Event.OP_DISPLAY_SUCCESS, nameOf(unit), DGAdAlgo02Event.PROPERTY_CHANGED_AD to info)

        override fun onClosed(unit: MaxFullScreenUnit, info: DGAdInfo, failed: Boolean) {
            if (failed) track(DGAdAlgo02Event.OP_DISPLAY_FAIL, nameOf(unit), DGAdAlgo02Event.PROPERTY_CHANGED_AD to info)
        }
    }

    override fun loadAd() {
        // Calls after a start, or after disableAd, return here, so the router observer and the
        // tick are added only once.
        if (started || disabled) return
        if (!config.isValid) {
            disabled = true
            DGAdLog.e(TAG, "maxAlgo-02 配置无效：广告类型=${adType.name}，错误=${config.validationErrors}")
            MaxHelper.onInvalidConfig(adType, "algo_02_density")
            return
        }
        started = true
        DGAdLog.d(TAG, "maxAlgo-02 开始路由：广告类型=${adType.name}，${timing.firstRequestDelay} 秒后首次请求")
        // 统一缓存使某条广告失效时，释放它所在的广告位
        DGRouter.addObserver(DGRouterConstant.AD_CACHE_INVALIDATE_ROUTER) { (it as? DGAdInfo)?.let(::onCacheInvalidated) }
        DGAdHandler.postInMain(tickRunnable, seconds(timing.firstRequestDelay))
    }

    override fun pause() {
        paused = true
    }

    override fun resume() {
        paused = false
        // Only a route that was skipped during the pause is replayed, and it runs after
        // slotStateChangedTriggerDelay rather than at once.
        if (pendingRoute) trigger("resume", timing.slotStateChangedTriggerDelay)
    }

    override fun disableAd() {
        disabled = true
        // Cancels any pending runs; trigger and route also check disabled, so later callbacks do
        // not restart routing.
        DGAdHandler.cancelRunnable(tickRunnable)
        DGAdHandler.cancelRunnable(triggerRunnable)
    }

    // 展示 transactionId 对应的缓存广告；未指定时展示 eCPM 最高的广告
    override fun show(token: String, adPlatform: Long?, transactionId: String?) {
        val cached = units.entries.filter { it.value.loadedInfo != null }
        val entry = if (transactionId != null) {
            cached.firstOrNull { it.value.loadedInfo?.transactionId == transactionId }
        } else {
            cached.maxByOrNull { it.value.loadedInfo?.ecpm ?: 0.0 }
        }
        val info = entry?.value?.loadedInfo
        // Example: transactionId names a cached ad, but unit.show returns false. Because entry and
        // info are both set, the ad is discarded and its store entry removed, and a display-fail
        // event carries the transactionId. No route is triggered on this path.
        if (entry == null || info == null || !entry.value.show(token)) {
            DGAdLog.e(TAG, "maxAlgo-02 ${adType.name} 没有可展示的广告, transactionId=$transactionId")
            // MediationManager 已把它移出统一缓存：释放广告位
            if (entry != null && info != null) {
                entry.value.discard()
                store.removeCachedAd(entry.key, info.transactionId.orEmpty())
            }
            DGAdAlgo02Event.notify(event(DGAdAlgo02Event.EVENT_REQUEST_CACHE_TRACK, DGAdAlgo02Event.OP_DISPLAY_FAIL, DGAdAlgo02Event.PROPERTY_TRANSACTION_ID to transactionId))
            return
        }
        store.removeCachedAd(entry.key, info.transactionId.orEmpty())
        track(DGAdAlgo02Event.OP_CACHE_CONSUME_PENDING, entry.key, DGAdAlgo02Event.PROPERTY_CHANGED_AD to info, DGAdAlgo02Event.PROPERTY_INVENTORY to inventory())
        trigger("cache_consumed", timing.cacheConsumedTriggerDelay)
    }

    override fun hideBanner() = Unit

    override fun setBannerPosition(isTop: Boolean) = Unit

    private fun onCacheInvalidated(adInfo: DGAdInfo) {
        // An invalidation with no transactionId, or for an ad that no unit holds, is ignored.
        val transactionId = adInfo.transactionId ?: return
        val (name, unit) = units.entries.firstOrNull { it.value.loadedInfo?.transactionId == transactionId } ?: return
        unit.discard()
        store.removeCachedAd(name, transactionId)
        track(DGAdAlgo02Event.OP_CACHE_INVALIDATED, name, DGAdAlgo02Event.PROPERTY_CHANGED_AD to adInfo, DGAdAlgo02Event.PROPERTY_INVENTORY to inventory())
        trigger("slot_state_changed", timing.slotStateChangedTriggerDelay)
    }

    private fun trigger(reason: String, delaySeconds: Int) {
        // Cancelling before posting means a burst of callbacks posts a single route, which runs
        // after the last call's delay with the last call's reason.
        if (disabled) return
        triggerReason = reason
        DGAdHandler.cancelRunnable(triggerRunnable)
        DGAdHandler.postInMain(triggerRunnable, seconds(delaySeconds))
    }

    /**
     * 一轮路由：Pq 未命中则不请求；命中则按最终概率抽选广告位，不可请求时只上报原因。
     */
    private fun route(reason: String) {
        if (disabled) return
        // A paused route only sets pendingRoute, and resume replays it once however many routes
        // were skipped.
        if (paused) {
            pendingRoute = true
            return
        }
        pendingRoute = false
        // A missing profile skips the round without setting pendingRoute, so the next tick or
        // trigger tries again.
        val profileSnapshot = userProfile.getSnapshot(adType) ?: run {
            DGAdLog.e(TAG, "maxAlgo-02 无用户画像，跳过本轮：广告类型=${adType.name}")
            return
        }
        val profile = profileSnapshot.profile
        val snapshot = store.snapshot(clock(), profileSnapshot)
        // States are evaluated for every unit up front, so the snapshot event lists them all even
        // when Pq misses.
        val states = config.adUnits.associate {
            it.adUnitName to MaxAlgo02AdUnitAvailabilityEvaluator.evaluate(config, it.adUnitName, snapshot)
        }
        DGAdAlgo02Event.notify(
            event(
                DGAdAlgo02Event.EVENT_REQUEST_CACHE_TRACK,
                DGAdAlgo02Event.OP_SLOT_STATE_SNAPSHOT,
                DGAdAlgo02Event.PROPERTY_SLOT_STATES to states.map { (name, state) ->
                    mapOf(DGAdAlgo02Event.PROPERTY_AD_UNIT_NAME to name, DGAdAlgo02Event.PROPERTY_AD_UNIT_STATE to state.name)
                },
            ),
        )
        // When the debug controller supplies fixed values, they replace the two random draws and
        // make the round reproducible.
        val fixed = MaxAlgo02DebugRandomController.current()
        val requestConfig = config.requestProbability
        val probability = MaxAlgo02NativeBridge.calculateRequestProbabilityResult(
            snapshot.cacheMaxEcpm, profile.mean, requestConfig.lambda1, requestConfig.beta1,
        ).valueOrNull() ?: return
        val requestRandom = fixed?.requestProbabilityRandomValue ?: randomValueProvider()
        val decision = arrayOf(
            DGAdAlgo02Event.PROPERTY_REASON to reason,
            DGAdAlgo02Event.PROPERTY_REQUEST_PROBABILITY to probability,
            DGAdAlgo02Event.PROPERTY_REQUEST_RANDOM_VALUE to requestRandom,
        )
        // Example: with Pq 0.3, a draw of 0.25 requests and a draw of 0.3 or more does not. With
        // the default draw in [0, 1), a Pq at or below 0 never requests and a Pq of 1 or more
        // always does.
        if (requestRandom >= probability) {
            DGAdLog.d(TAG, "maxAlgo-02 本轮不请求：广告类型=${adType.name}，Pq=$probability，随机数=$requestRandom，缓存最高eCPM=${snapshot.cacheMaxEcpm}")
            DGAdAlgo02Event.notify(event(DGAdAlgo02Event.EVENT_REQUEST_DECISION_TRACK, DGAdAlgo02Event.OP_PROBABILITY_MISS, *decision))
            return
        }
        val weight = config.slotWeight
        val base = MaxAlgo02NativeBridge.calculateAdSlotBaseProbabilitiesResult(
            slotFloors = config.adUnits.map { it.floorEcpm }.toDoubleArray(),
            cacheMaxEcpm = snapshot.cacheMaxEcpm,
            userMean = profile.mean,
            logMean = profile.logMean ?: profile.logNormalMean,
            logStandardDeviation = profile.logStandardDeviation,
            omega = weight.omega,
            alpha = weight.alpha2,
            lambda = weight.lambda2,
            beta = weight.beta2,
        ).valueOrNull() ?: return
        val failure = config.failureAdjustment
        // failCounts uses getValue, so the snapshot must hold a state for every configured unit
        // name or this throws.
        val probabilities = MaxAlgo02NativeBridge.adjustProbabilitiesByFailureCountsResult(
            baseProbabilities = base,
            failCounts = config.adUnits.map { snapshot.slotStates.getValue(it.adUnitName).failCount }.toIntArray(),
            stageSizes = config.adUnits.map { it.failureStageSize }.toIntArray(),
            maxStages = config.adUnits.map { it.failureMaxStage }.toIntArray(),
            minProbe = failure.minProbe,
            transitionMatrix = failure.transitionMatrix.flattenedValues(),
        ).valueOrNull() ?: return
        val unitRandom = fixed?.adUnitSelectionRandomValue ?: randomValueProvider()
        // 按累积概率落点抽选；浮点误差落到末尾时取最后一个广告位
        var cumulative = 0.0
        // Example: with probabilities [0.5, 0.3, 0.2] and a draw of 0.6, the cumulative 0.5 is not
        // above 0.6 but 0.8 is, so index 1 is chosen. The index is applied to config.adUnits, in
        // the same order as slotFloors.
        val index = probabilities.indexOfFirst { cumulative += it; unitRandom < cumulative }
            .takeIf { it >= 0 } ?: probabilities.lastIndex
        val name = config.adUnits[index].adUnitName
        val state = states.getValue(name)
        val selected = arrayOf(
            *decision,
            DGAdAlgo02Event.PROPERTY_AD_UNIT_RANDOM_VALUE to unitRandom,
            DGAdAlgo02Event.PROPERTY_AD_UNIT_NAME to name,
            DGAdAlgo02Event.PROPERTY_AD_UNIT_STATE to state.name,
        )
        DGAdLog.d(
            TAG,
            "maxAlgo-02 抽选广告位：广告类型=${adType.name}，Pq=$probability，概率=${config.adUnits.map { it.adUnitName }.zip(probabilities.toList())}，" +
                "随机数=$unitRandom，选中=$name，状态=${state.name}",
        )
        // A chosen unit that is not requestable ends the round. There is no redraw among the other
        // units; the next attempt waits for a tick or trigger.
        if (state != MaxAlgo02AdUnitAvailability.REQUESTABLE) {
            DGAdAlgo02Event.notify(event(DGAdAlgo02Event.EVENT_REQUEST_DECISION_TRACK, DGAdAlgo02Event.OP_AD_UNIT_UNAVAILABLE, *selected))
            return
        }
        DGAdAlgo02Event.notify(event(DGAdAlgo02Event.EVENT_REQUEST_DECISION_TRACK, DGAdAlgo02Event.OP_REQUEST_SELECTED, *selected))
        // The unit is marked in flight before the load. If load returns false, the mark is cleared
        // at once so the store does not keep the unit in flight.
        store.markRequestStarted(name)
        track(DGAdAlgo02Event.OP_REQUEST_START, name)
        if (!units.getValue(name).load()) store.clearRequestInFlight(name)
    }

    // Matches by identity and throws if the unit is not one of units.
    private fun nameOf(unit: MaxFullScreenUnit): String = units.entries.first { it.value === unit }.key

    private fun inventory(): List<DGAdInfo> = units.values.mapNotNull { it.loadedInfo }

    private fun track(operation: String, adUnitName: String, vararg properties: Pair<String, Any?>) =
        DGAdAlgo02Event.notify(
            event(DGAdAlgo02Event.EVENT_REQUEST_CACHE_TRACK, operation, DGAdAlgo02Event.PROPERTY_AD_UNIT_NAME to adUnitName, *properties),
        )

    // operation and ad_type come first in the map, so a property passed with the same key
    // overrides them.
    private fun event(name: String, operation: String, vararg properties: Pair<String, Any?>) =
        DGAdEvent(name, mapOf(DGAdAlgo02Event.PROPERTY_OPERATION to operation, DGAdAlgo02Event.PROPERTY_AD_TYPE to adType.name, *properties))

    // 计算失败已由 MaxAlgo02NativeBridge 记录错误日志，本轮不请求
    private fun <T> MaxAlgo02CalculationResult<T>.valueOrNull(): T? = (this as? MaxAlgo02CalculationResult.Success<T>)?.value

    private fun seconds(value: Int): Long = TimeUnit.SECONDS.toMillis(value.toLong())

    private companion object {
        const val TAG = "MaxAlgo02"
    }
}
