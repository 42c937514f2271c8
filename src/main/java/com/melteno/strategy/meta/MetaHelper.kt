/*
 * Connects Meta to the shared mediation interface for two full-screen ad types, rewarded video and
 * interstitial, with one placement per type. init releases any earlier placements, registers a
 * cache-invalidation observer once, and parses a config for each type. It then creates and starts
 * a placement for each type whose config passes the checks. show requests and router invalidation
 * events are sent to the placement matching the ad type. pause and resume reach each placement's
 * refresher, and the paused flag also applies to placements created by a later init.
 */
package com.melteno.strategy.meta

import android.app.Activity

import com.melteno.googlead.common.listener.MediationListener
import com.melteno.googlead.common.listener.RouterListener
import com.melteno.googlead.common.model.DGAdCachePoolSnapshots
import com.melteno.googlead.common.model.DGAdGlobalPriceGradeResolver
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.strategy.meta.obf.CachePool
import com.melteno.strategy.meta.obf.ConfigParser
import com.melteno.strategy.meta.obf.ConfigProvider
import com.melteno.strategy.meta.obf.GradeResolverAdapter
import com.melteno.strategy.meta.obf.MetaPlacement
import com.melteno.strategy.meta.obf.Placement
import com.melteno.strategy.meta.obf.Scheduler

import org.json.JSONObject

/**
 * Meta（Facebook）广告的 MediationListener 实现：按广告类型管理 [MetaPlacement]。
 */
internal class MetaHelper : MediationListener {
    /** 每种广告类型对应一个 [MetaPlacement]，按 [DGAdType] 严格区分（互不串扰）。 */
    private val placements = mutableMapOf<DGAdType, Placement>()
    private val scheduler: Scheduler = Scheduler
    /**
     * Kept across init calls, so placements rebuilt while paused start in the paused state.
     */
    private var paused: Boolean = false
    /**
     * Stops repeated init calls from adding the same observer more than once.
     */
    private var routerRegistered: Boolean = false
    /**
     * A single listener instance is kept so that the observer registered is always the same
     * object.
     */
    private val routerListener: RouterListener = RouterListener { param -> onCacheInvalidateEvent(param) }

    override fun getMediation(): DGAdMedian = DGAdMedian.Facebook

    override fun init(
        activity: Activity,
        jsonObject: JSONObject,
        globalConfig: JSONObject,
        allMediation: ArrayList<String>,
    ) {
        DGAdLog.d("Version", "meta version : 4.3.0")
        DGAdLog.i(TAG, "初始化 Meta Bid，existingPlacements=${placements.size}, paused=$paused")

        // 多次调用时先关闭旧实例。
        for (placement in placements.values) {
            placement.release()
        }
        placements.clear()

        // 监听统一缓存失效事件（只注册一次）。
        if (!routerRegistered) {
            routerRegistered = true
            DGRouter.addObserver(DGRouterConstant.AD_CACHE_INVALIDATE_ROUTER, routerListener)
            DGAdLog.d(TAG, "已注册 Meta 缓存失效监听；未注册展示点丢弃监听")
        }

        val configParser = ConfigParser(jsonObject, DataTransferStation.settings.countryCode)
        // Each type gets its own config key, unit code suffix and fallback retry and impression
        // values; no banner type is configured here.
        val configs = mapOf(
            DGAdType.RewardedVideo to configParser.buildConfig(
                type = DGAdType.RewardedVideo,
                autoKey = "rewardVideo",
                unitCodeSuffix = "rv",
                fallbackRetry = 5.0,
                fallbackImp = 4.0,
            ),
            DGAdType.Interstitial to configParser.buildConfig(
                type = DGAdType.Interstitial,
                autoKey = "fullscreen",
                unitCodeSuffix = "fs",
                fallbackRetry = 15.0,
                fallbackImp = 4.5,
            ),
        )

        val globalGradeResolver = DGAdGlobalPriceGradeResolver(globalConfig)
        for ((adType, config) in configs) {
            // placementId 中第一个 '_' 之前须有非空前缀，否则不启用该广告类型。
            val appId = config.placementId.substringBefore('_', missingDelimiterValue = "").trim()
            if (config.disabled || appId.isBlank() || config.placementId.isBlank() || config.maxCache <= 0) {
                DGAdLog.d(
                    TAG,
                    "Meta Bid 未启用，adType=$adType, disabled=${config.disabled}, " +
                            "placementId=${config.placementId}, maxCache=${config.maxCache}",
                )
                continue
            }

            val placement = MetaPlacement(
                activity = activity,
                config = config,
                pool = CachePool(DGAdCachePoolSnapshots),
                gradeResolver = GradeResolverAdapter(globalGradeResolver),
                configProvider = ConfigProvider(config),
            )
            placements[adType] = placement
            // The pause is applied before start(), so a placement created while paused is already
            // paused when it starts.
            if (paused) placement.refresher.pause()
            placement.start()
            DGAdLog.d(TAG, "Meta Bid 已配置自动启动，adType=$adType, startDelay=${config.startDelayMs}ms")
        }

        DGAdLog.i(
            TAG,
            "Meta Bid 初始化完成，activeAdTypes=${placements.keys.joinToString()}",
        )
    }

    override fun disableAd(adType: DGAdType) {
        // 同一类型只停用一次，重复调用仅记录日志。
        val placement = placements.remove(adType)
        if (placement == null) {
            DGAdLog.d(TAG, "忽略重复禁用 Meta Placement，adType=$adType")
            return
        }
        DGAdLog.i(TAG, "禁用 Meta Placement，adType=$adType")
        placement.release()
    }

    override fun hideBanner() {
        // 无 Banner，空实现。
    }

    override fun setBannerPosition(isTop: Boolean) {
        // 无 Banner，空实现。
    }

    override fun pause() {
        // Repeated pause calls are ignored, so the refreshers are paused only once per paused
        // period.
        if (paused) return
        paused = true
        DGAdLog.d(TAG, "暂停全部 Meta Placement，count=${placements.size}")
        for (placement in placements.values) {
            (placement as MetaPlacement).refresher.pause()
        }
    }

    override fun resume() {
        // resume does nothing unless a pause happened first.
        if (!paused) return
        paused = false
        DGAdLog.d(TAG, "恢复全部 Meta Placement，count=${placements.size}")
        for (placement in placements.values) {
            (placement as MetaPlacement).refresher.resume()
        }
    }

    /**
     * 将展示请求路由到 [adType] 对应的 [MetaPlacement]；该广告类型未启用时直接忽略。
     */
    override fun show(token: String, adPlatform: Long?, adType: DGAdType, transactionId: String?) {
        val placement = placements[adType]
        if (placement == null) {
            DGAdLog.w(
                TAG,
                "忽略 Meta 展示请求：广告类型未启用，adType=$adType, transactionId=$transactionId",
            )
            return
        }
        DGAdLog.d(
            TAG,
            "路由 Meta 展示请求，adType=$adType, transactionId=$transactionId",
        )
        placement.show(token, transactionId)
    }

    /**
     * 统一缓存失效事件回调；只处理 Meta 的全屏广告，按 adType 路由到对应的 Placement。
     */
    private fun onCacheInvalidateEvent(param: Any?) {
        // A payload that is not a DGAdInfo, or that is null, is dropped without logging.
        val advInfo = param as? DGAdInfo ?: return
        // 必须是 Meta 平台，防止来自其他媒介的原始不相关广告事件歧义。
        if (advInfo.adMedian != DGAdMedian.Facebook) return
        val adType = advInfo.adType ?: return
        // Non-full-screen types are ignored, so a banner invalidation never reaches a placement.
        if (!adType.isFullScreenAd()) return

        DGAdLog.d(
            TAG,
            "收到 Meta 统一缓存失效事件，adType=$adType, transactionId=${advInfo.transactionId}",
        )
        // When no placement is enabled for this type, the event is ignored.
        placements[adType]?.invalidateCache(advInfo.transactionId)
    }

    companion object {
        private const val TAG = "MetaHelper"
    }
}
