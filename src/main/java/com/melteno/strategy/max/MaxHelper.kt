/*
 * Connects the AppLovin MAX channel to the shared mediation interface: init reads the channel and
 * per-ad-type config, sets SDK parameters and starts the AppLovin SDK, handing this helper to
 * InitCallback. Each ad type is served by a DynamicMaxPlacement built by setUpPlacement or by a
 * FallbackAd, kept in two maps, and show, hide and disable calls go to both, with placements
 * preferred for show. startIfReady runs once ready is true and starts every fallback and schedules
 * every placement. The paused flag and pendingLoads let loads requested while paused wait until
 * resume.
 */
package com.melteno.strategy.max

import android.app.Activity
import com.applovin.sdk.AppLovinSdk
import com.melteno.applovinadapter.ApplovinHelper
import com.melteno.googlead.common.listener.DynamicMaxAlgorithm
import com.melteno.googlead.common.listener.DynamicMaxPlacement
import com.melteno.googlead.common.listener.MediationListener
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.target.AdTargetSnapshotCollector
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.fetchBooleanValue
import com.melteno.strategy.max.obf.AdapterRegistry
import com.melteno.strategy.max.obf.AdTypeConfig
import com.melteno.strategy.max.obf.AlgorithmKeys
import com.melteno.strategy.max.obf.ChannelType
import com.melteno.strategy.max.obf.ConfigHolder
import com.melteno.strategy.max.obf.FallbackAd
import com.melteno.strategy.max.obf.InitCallback
import com.melteno.strategy.max.obf.MaxConfig
import com.melteno.strategy.max.obf.SettingsBuilder
import com.melteno.strategy.max.obf.SnapshotReader

import org.json.JSONObject

class MaxHelper : MediationListener {
    var activity: Activity? = null
    var channelConfig: MaxConfig? = null
    var adConfig: AdTypeConfig? = null
    var jsonConfig: JSONObject? = null
    var globalConfig: JSONObject? = null
    var allMediation: List<String> = emptyList()
    var started = false
    var ready = false
    var paused = false
    /**
     * The map is created on first read of value, so every method below that touches it also
     * creates it.
     */
    val fallbackAds = lazy { mutableMapOf<DGAdType, FallbackAd>() }
    val placements = lazy { mutableMapOf<DGAdType, DynamicMaxPlacement>() }

    // Ad types whose load was requested while paused; loaded on resume
    val pendingLoads = mutableSetOf<DGAdType>()

    override fun getMediation(): DGAdMedian = DGAdMedian.Max

    override fun init(activity: Activity, jsonObject: JSONObject, globalConfig: JSONObject, allMediation: ArrayList<String>) {
        // Returning here leaves activity and adConfig null, so setUpPlacement later returns
        // without building anything.
        if (fetchBooleanValue("isCloseMaxChannel", false)) return
        AdTargetSnapshotCollector.registerReader(SnapshotReader)

        DGAdLog.d(TAG, "开始初始化 Max")
        DGAdLog.d("Version", "max version : 4.5.1-ad_material_collection.1")
        DGAdHandler.adManagerListener.onSdkInitStart("Max")
        this.activity = activity
        this.jsonConfig = jsonObject
        this.globalConfig = globalConfig
        this.allMediation = allMediation

        try {
            val channelCfg = MaxConfig(jsonObject, globalConfig, allMediation)
            channelConfig = channelCfg
            val cfg = AdTypeConfig(jsonObject, globalConfig, allMediation)
            adConfig = cfg
            ConfigHolder.config = channelCfg
            // Each of these five ad-channel keys is passed to AdapterChannelBlocker with the
            // channel that channelCfg.channelOf returns for it.
            for (type in listOf("init", "fullscreen", "rewardVideo", "banner", "native")) {
                AdapterChannelBlocker.update(type, channelCfg.channelOf(type))
            }
            AdapterRegistry.register(ChannelType)
            // The list is cleaned before use, e.g. " a, ,b " splits to " a", " ", "b ", trims to
            // "a", "", "b" and keeps "a,b". A missing value or only blanks gives null or "", so no
            // test network is set.
            val requestOnlyNetwork = DataTransferStation.settings.extraParameter?.getString("only_request_network")
                ?.split(",")
                ?.map { it.trim() }
                ?.filter { it.isNotEmpty() }
                ?.joinToString(",")
            if (!requestOnlyNetwork.isNullOrEmpty()) AppLovinSdk.getInstance(activity).settings.setExtraParameter("test_mode_network", requestOnlyNetwork)
            val disableAutoRetry = channelCfg.json.optBoolean("disable_auto_retry")
            val settings = SettingsBuilder.build(jsonObject, channelCfg, cfg)
            ApplovinHelper.init(
                activity,
                disableAutoRetry,
                settings,
                DataTransferStation.settings.applovinAppKey,
                InitCallback(activity, this),
            )
        } catch (e: Exception) {
            // Any failure while parsing config or starting the SDK ends here; if no handler is
            // set, the exception is dropped and the helper stays unstarted.
            DGAdHandler.exceptionHandler?.onAdException(e)
        }
    }

    // Starts all ads once the SDK is ready, unless paused or already started
    fun startIfReady(): Boolean {
        // started is set before any load, so a second call, even one made from inside a load,
        // returns false and nothing starts twice.
        if (!ready || paused || started) return false
        started = true
        fallbackAds.value.forEach { (_, ad) -> ad.start() }
        placements.value.forEach { (type, placement) -> scheduleLoad(type, placement) }
        return true
    }

    /**
     * paused is cleared first so loads made from startIfReady run at once instead of being
     * deferred again.
     */
    override fun resume() {
        paused = false
        // A first start schedules every placement itself, so the pending list and the per-ad
        // resume calls below are not needed.
        if (startIfReady()) return
        if (pendingLoads.isNotEmpty()) {
            // The set is copied and cleared before loading; a type whose placement is no longer in
            // the map is skipped.
            val pending = pendingLoads.toList()
            pendingLoads.clear()
            pending.forEach { type ->
                val placement = placements.value[type] ?: return@forEach
                DGAdLog.d(TAG, "DynamicMax 恢复延迟加载: adType=${type.name}")
                placement.loadAd()
            }
        }
        fallbackAds.value.forEach { (_, ad) -> ad.resume() }
        placements.value.forEach { (_, placement) -> placement.resume() }
    }

    override fun pause() {
        // Only later calls to loadOrDefer see this flag; a load already in progress is handled by
        // each ad's own pause.
        paused = true
        fallbackAds.value.forEach { (_, ad) -> ad.pause() }
        placements.value.forEach { (_, placement) -> placement.pause() }
    }

    override fun disableAd(adType: DGAdType) {
        placements.value[adType]?.disableAd()
        fallbackAds.value[adType]?.disable()
    }

    /**
     * Any missing activity, config or algorithm name ends here without a log. An existing
     * placement for the type is replaced. Only the map is filled here: loading happens when
     * startIfReady walks the placements.
     */
    fun setUpPlacement(type: DGAdType) {
        val activitySnapshot = activity ?: return
        val adCfg = adConfig ?: return
        val algorithm = adCfg.algorithmOf(type) ?: return
        if (algorithm !in AlgorithmKeys.keys) {
            DGAdLog.e(TAG, "DynamicMax 未找到算法: $algorithm")
            return
        }
        val adTypeJson = adCfg.configFor(type) ?: JSONObject()
        val algoCfg = adCfg.algorithmConfigOf(type, algorithm)
        val globalSnapshot = globalConfig ?: JSONObject()
        // Only two names yield an algorithm; any other key in AlgorithmKeys ends in the log below.
        val algo: DynamicMaxAlgorithm? = AlgorithmKeys.create(algorithm)
        val placement = algo?.createPlacement(activitySnapshot, type, algoCfg, adTypeJson, globalSnapshot, allMediation) ?: run {
            DGAdLog.e(TAG, "DynamicMax 算法未创建 placement: $algorithm ${type.name}")
            return
        }
        DGAdLog.d(TAG, "DynamicMax 当前使用算法: adType=${type.name}, algorithm=$algorithm")
        placements.value[type] = placement
    }

    /**
     * Without the "mediation_InHouse" mediation, or with no config yet, every type loads at once.
     * With it, rewarded video and interstitial wait for a router signal, e.g. Interstitial waits
     * for MAX_FS_START_ROUTER and Banner still loads at once.
     */
    fun scheduleLoad(type: DGAdType, placement: DynamicMaxPlacement) {
        val config = channelConfig
        if (config == null || !config.mediations.contains("mediation_InHouse")) {
            loadOrDefer(type, placement, "启动请求")
            return
        }
        when (type) {
            DGAdType.RewardedVideo -> {
                DGAdLog.d(TAG, "DynamicMax 激励需要等待 InHouse")
                DGRouter.addObserver(DGRouterConstant.MAX_RV_START_ROUTER) { onRewardVideoStart(type, placement, it) }
            }
            DGAdType.Interstitial -> {
                DGAdLog.d(TAG, "DynamicMax 插屏需要等待 InHouse")
                DGRouter.addObserver(DGRouterConstant.MAX_FS_START_ROUTER) { onInterstitialStart(type, placement, it) }
            }
            else -> loadOrDefer(type, placement, "启动请求")
        }
    }

    /**
     * Loads on the first signal, then removes the router observer for this key.
     */
    private fun onRewardVideoStart(type: DGAdType, placement: DynamicMaxPlacement, @Suppress("UNUSED_PARAMETER") signal: Any?) {
        loadOrDefer(type, placement, "InHouse 启动信号")
        DGRouter.removeObserver(DGRouterConstant.MAX_RV_START_ROUTER)
    }

    private fun onInterstitialStart(type: DGAdType, placement: DynamicMaxPlacement, @Suppress("UNUSED_PARAMETER") signal: Any?) {
        loadOrDefer(type, placement, "InHouse 启动信号")
        DGRouter.removeObserver(DGRouterConstant.MAX_FS_START_ROUTER)
    }

    /**
     * Because pendingLoads is a set, several requests made while paused for one type give a single
     * load on resume. Loading now also drops the type from the set so resume does not load it a
     * second time.
     */
    fun loadOrDefer(type: DGAdType, placement: DynamicMaxPlacement, reason: String) {
        if (paused) {
            pendingLoads.add(type)
            DGAdLog.d(TAG, "DynamicMax 已暂停，延迟加载: adType=${type.name}, reason=$reason")
            return
        }
        pendingLoads.remove(type)
        placement.loadAd()
    }

    /**
     * A fallback ad is shown only when no placement exists for the type; if neither exists, the
     * call does nothing.
     */
    override fun show(token: String, adPlatform: Long?, adType: DGAdType, transactionId: String?) {
        val placement = placements.value[adType]
        if (placement != null) {
            placement.show(token, adPlatform, transactionId)
            return
        }
        fallbackAds.value[adType]?.show(token, adPlatform, transactionId)
    }

    /**
     * Both the placement and the fallback for Banner get the call, since either may hold the
     * banner.
     */
    override fun hideBanner() {
        placements.value[DGAdType.Banner]?.hideBanner()
        fallbackAds.value[DGAdType.Banner]?.hideBanner()
    }

    override fun setBannerPosition(isTop: Boolean) {
        placements.value[DGAdType.Banner]?.setBannerPosition(isTop)
        fallbackAds.value[DGAdType.Banner]?.setBannerPosition(isTop)
    }

    companion object {
        private const val TAG = "MaxHelper"

        /**
         * Only logs the disabled type; a null algorithm prints as "<blank>".
         */
        fun onInvalidConfig(type: DGAdType, algorithm: String?) {
            DGAdLog.e(
                TAG,
                "DynamicMax 算法配置无效，已停用该广告类型: adType=${type.name}, algorithm=${algorithm ?: "<blank>"}",
            )
        }
    }
}
