/*
 * Coordinates AdMob rewarded video and interstitial ads through one scheduling slot per enabled
 * type, kept in adTypeSlots. init first tears down any slots left from an earlier call, then
 * parses the config for the two types and builds a slot from its own load task, provider, show
 * state and loader cache. It then registers three router observers, once per instance, and starts
 * the AdMob SDK only if at least one slot exists. Router events, show, pause, resume and disableAd
 * all look up the slot by ad type, so any type without a slot is silently ignored.
 */
package com.melteno.strategy.admob

import android.app.Activity

import com.melteno.googlead.common.listener.MediationListener
import com.melteno.googlead.common.listener.RouterListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGPrivacySettings
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.strategy.admob.obf.AdConfigParser
import com.melteno.strategy.admob.obf.AdListenerBridge
import com.melteno.strategy.admob.obf.AdLoadTask
import com.melteno.strategy.admob.obf.AdLoaderCache
import com.melteno.strategy.admob.obf.AdPolicy
import com.melteno.strategy.admob.obf.AdProvider
import com.melteno.strategy.admob.obf.AdShowState
import com.melteno.strategy.admob.obf.AdTypeSlot
import com.melteno.strategy.admob.obf.InitCallback
import com.melteno.strategy.admob.obf.InterstitialProvider
import com.melteno.strategy.admob.obf.NoOpAdProvider
import com.melteno.strategy.admob.obf.RewardedVideoProvider

import org.json.JSONObject

/**
 * AdMob Coordinator 入口：
 * - 解析广告配置（Parser）、构建每种广告的调度单元（TypeSlot）
 * - 订阅 Router 事件并转发给对应的 TypeSlot
 */
class AdmobHelper : MediationListener {

    /**
     * Only init adds entries, and only for RewardedVideo and Interstitial; the router listeners,
     * show, pause, resume and disableAd all read it.
     */
    val adTypeSlots = mutableMapOf<DGAdType, AdTypeSlot>()

    override fun getMediation(): DGAdMedian {
        return DGAdMedian.Admob
    }

    /**
     * Safe to call again: every call rebuilds the slots from scratch, while the router observers
     * stay registered.
     */
    override fun init(
        activity: Activity,
        jsonObject: JSONObject,
        globalConfig: JSONObject,
        allMediation: ArrayList<String>
    ) {
        DGAdLog.d("AdmobHelper", "开始初始化 Admob")
        DGAdLog.d("Version", "admob version : 4.3.0")

        // 清理已有的 Admob TypeSlot 数据
        adTypeSlots.values.forEach { slot ->
            slot.disabled = true
            // This teardown matches disableAd; toList snapshots the requests before cancelling, so
            // the loop never walks the live map it then clears.
            slot.started = false
            val loaderCache = slot.loaderCache
            loaderCache.requests.values.toList().forEach { it.cancel() }
            loaderCache.requests.clear()
            loaderCache.loadedAds.clear()
            slot.readyAdInfos.clear()
            slot.loadingUnitIds.clear()
            slot.failedUnitIds.clear()
            slot.waitingForShow = false
            slot.pendingToken = null
            slot.pendingTransactionId = null
            slot.loadTask.stop()
            slot.showState.reset()
        }
        // Until new slots are added, router events find no slot and return early.
        adTypeSlots.clear()

        // 解析 Admob 广告策略，仅关注 RV/FS
        val parser = AdConfigParser(jsonObject, globalConfig)
        // Only these two types are parsed, so a slot can never exist for any other type.
        val configs = mapOf(
            DGAdType.RewardedVideo to parser.parse(
                DGAdType.RewardedVideo,
                protocolKey = "rewardVideo",
                adoptionKey = "rv"
            ),
            DGAdType.Interstitial to parser.parse(
                DGAdType.Interstitial,
                protocolKey = "fullscreen",
                adoptionKey = "fs"
            )
        )
        // A disabled config gets no slot; for example, with fullscreen disabled only RewardedVideo
        // is stored, and show for Interstitial returns at once.
        configs.forEach { (type, config) ->
            if (config.disabled) return@forEach
            val adType = config.adType
            val loadTask = AdLoadTask(
                adType = adType,
                intervalMs = config.loadIntervalMs,
                initialUnitIds = config.unitIds,
                policy = AdPolicy.Default
            )
            // The provider is chosen by config.adType, while the slot is stored under the map key
            // type.
            val provider: AdProvider = when (adType) {
                DGAdType.RewardedVideo -> RewardedVideoProvider(activity)
                DGAdType.Interstitial -> InterstitialProvider(activity)
                else -> NoOpAdProvider
            }
            // The loader cache receives showIntervalMs, while the load task above receives
            // loadIntervalMs.
            val slot = AdTypeSlot(
                activity = activity,
                config = config,
                loadTask = loadTask,
                provider = provider,
                showState = AdShowState(),
                loaderCache = AdLoaderCache(config.showIntervalMs),
                externalListener = AdListenerBridge(DGAdHandler.adManagerListener)
            )
            adTypeSlots[type] = slot
        }

        // 统一监听 Max 填充/广告选中/缓存失效 Router
        if (!routerRegistered) {
            routerRegistered = true
            DGRouter.addObserver(DGRouterConstant.MAX_CACHE_FILLED_ROUTER, maxCacheFilledListener)
        }
        if (!selectedRouterRegistered) {
            selectedRouterRegistered = true
            DGRouter.addObserver(DGRouterConstant.AD_SELECTED_ROUTER, adSelectedListener)
        }
        if (!invalidateRouterRegistered) {
            invalidateRouterRegistered = true
            DGRouter.addObserver(DGRouterConstant.AD_CACHE_INVALIDATE_ROUTER, cacheInvalidateListener)
        }

        // With no slots, the SDK init callback is never created and onSdkInitStart is not
        // reported.
        if (adTypeSlots.isEmpty()) {
            DGAdLog.d("AdmobHelper", "AdMob RV/FS 均已关闭，跳过 AdMob SDK 初始化")
        } else {
            DGAdLog.d("AdmobHelper", "AdMob Coordinator 初始化完成，启用广告类型=${adTypeSlots.keys}，开始初始化 AdMob SDK")
            DGAdHandler.adManagerListener.onSdkInitStart("Admob")
            com.melteno.admobadapter.AdmobHelper.initAdmob(
                activity,
                DGPrivacySettings.isAgreeGDPR,
                InitCallback(this)
            )
        }
    }

    var routerRegistered = false
    var selectedRouterRegistered = false
    var invalidateRouterRegistered = false

    /**
     * Handles only Max-sourced full-screen DGAdInfo values; the latest router value for that type
     * name is cleared even when no slot exists for the type.
     */
    val maxCacheFilledListener = RouterListener { value ->
        val adInfo = value as? DGAdInfo ?: return@RouterListener
        val adType = adInfo.adType ?: return@RouterListener
        if (adInfo.adMedian != DGAdMedian.Max) return@RouterListener
        if (!adType.isFullScreenAd()) return@RouterListener
        adTypeSlots[adType]?.handleMaxCacheFilled(adInfo)
        DGRouter.clearLatestValue(DGRouterConstant.MAX_CACHE_FILLED_ROUTER, adType.name)
    }

    /**
     * Routes by source: an AdMob pick counts as loaded and a Max pick as failed for this slot;
     * disabled or missing slots and other sources are ignored.
     */
    val adSelectedListener = RouterListener { value ->
        val adInfo = value as? DGAdInfo ?: return@RouterListener
        val adType = adInfo.adType ?: return@RouterListener
        if (!adType.isFullScreenAd()) return@RouterListener
        val slot = adTypeSlots[adType]
        if (slot == null || slot.disabled) return@RouterListener
        if (adInfo.adType != slot.config.adType) return@RouterListener
        when (adInfo.adMedian) {
            DGAdMedian.Admob -> slot.onAdLoaded(adInfo)
            DGAdMedian.Max -> slot.onAdFailed(adInfo)
            else -> Unit
        }
    }

    /**
     * Only AdMob-sourced, full-screen invalidations are passed on, and only when a slot exists for
     * the type.
     */
    val cacheInvalidateListener = RouterListener { value ->
        val adInfo = value as? DGAdInfo ?: return@RouterListener
        val adType = adInfo.adType ?: return@RouterListener
        if (adInfo.adMedian != DGAdMedian.Admob) return@RouterListener
        if (!adType.isFullScreenAd()) return@RouterListener
        adTypeSlots[adType]?.handleCacheInvalidated(adInfo)
    }

    /**
     * Removing the slot first means later router events, show, pause and resume no longer reach
     * it; an unknown type does nothing.
     */
    override fun disableAd(adType: DGAdType) {
        val slot = adTypeSlots.remove(adType)
        if (slot != null) {
            slot.disabled = true
            slot.started = false
            val loaderCache = slot.loaderCache
            loaderCache.requests.values.toList().forEach { it.cancel() }
            loaderCache.requests.clear()
            loaderCache.loadedAds.clear()
            slot.readyAdInfos.clear()
            slot.loadingUnitIds.clear()
            slot.failedUnitIds.clear()
            slot.waitingForShow = false
            slot.pendingToken = null
            slot.pendingTransactionId = null
            slot.loadTask.stop()
            slot.showState.reset()
        }
    }

    /**
     * Pausing only sets the flag; it does not stop the load task.
     */
    override fun pause() {
        adTypeSlots.values.forEach { slot ->
            val loadTask = slot.loadTask
            if (!loadTask.paused) {
                loadTask.paused = true
            }
        }
    }

    /**
     * Only tasks that were paused are resumed, so calling resume twice triggers resumeLoading once
     * per task.
     */
    override fun resume() {
        adTypeSlots.values.forEach { slot ->
            val loadTask = slot.loadTask
            if (loadTask.paused) {
                loadTask.paused = false
                loadTask.resumeLoading()
            }
        }
    }

    /**
     * adPlatform is not used; a type with no slot is dropped without any callback.
     */
    override fun show(token: String, adPlatform: Long?, adType: DGAdType, transactionId: String?) {
        val slot = adTypeSlots[adType] ?: return
        slot.show(token, transactionId)
    }

    override fun setBannerPosition(isTopPosition: Boolean) {
        // 不处理 Banner
    }

    override fun hideBanner() {
        // 不处理 Banner
    }
}
