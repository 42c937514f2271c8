/*
 * Builds one MediationListener helper for each configured mediation name by reflection, keeps the
 * helpers in a list, and forwards lifecycle and banner calls to every one of them. Readiness and
 * counts come from AdCacheManager. showAd peeks an ad from that cache, removes it, and routes it
 * to the helper whose getMediation matches the ad's adMedian. Banners bypass the cache and go only
 * to the first Max helper. The helper list is filled once in init, in the order getMediation
 * returns the names; a name that fails is skipped, so later calls reach only the helpers that
 * finished init.
 */
package com.melteno.griffin

import android.app.Activity
import android.os.SystemClock
import com.melteno.googlead.common.listener.MediationListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.griffin.debug.DGAdMockAdController
import com.melteno.griffin.parse.GlobalConfigParse

/**
 * sdkInitTimeMillis is handed unchanged to AdCacheManager; the secondary constructor fills it with
 * the elapsedRealtime reading taken at construction.
 */
class MediationManager(
    private val activity: Activity,
    private val globalConfigParse: GlobalConfigParse,
    sdkInitTimeMillis: Long
) {
    companion object {
        /**
         * Stores the ad chosen for display under AD_SELECTED_ROUTER; consumeAd hands this call to
         * DGAdHandler.postInMain instead of calling it inline.
         */
        fun setSelectedAd(info: DGAdInfo) {
            DGRouter.setValue(DGRouterConstant.AD_SELECTED_ROUTER, info)
        }
    }

    /**
     * Holds only the helpers that passed init, in getMediation order; every forwarding method
     * below walks this list.
     */
    private val listeners = ArrayList<MediationListener>()
    private val adCacheManager: AdCacheManager

    constructor(activity: Activity, globalConfigParse: GlobalConfigParse) : this(
        activity = activity,
        globalConfigParse = globalConfigParse,
        sdkInitTimeMillis = SystemClock.elapsedRealtime()
    )

    init {
        // The total time covers cache creation plus every helper, including those that fail.
        val createTotalStartMs = SystemClock.elapsedRealtime()
        adCacheManager = AdCacheManager(activity, globalConfigParse, sdkInitTimeMillis)
        val mediations = globalConfigParse.getMediation()
        mediations.forEach { mediationTypeName ->
            val createStartMs = SystemClock.elapsedRealtime()
            try {
                DGAdLog.d("MediationManager", "初始化各聚合")
                // Only the second "_" segment names the helper, e.g. "a_Foo" loads
                // com.melteno.strategy.foo.FooHelper. A name with no "_" throws here and is caught
                // below.
                val splitTypeName = mediationTypeName.split("_")
                // A missing per-mediation or global config aborts only this name, through the
                // catch below.
                val mediationConfig = globalConfigParse.getConfig(mediationTypeName)
                    ?: throw IllegalArgumentException("$mediationTypeName 配置为空")
                val globalConfig = globalConfigParse.getGlobalConfig()
                    ?: throw IllegalArgumentException("globalConfig 配置为空")
                val classLoadStartMs = SystemClock.elapsedRealtime()
                // Helper class is resolved by name: com.melteno.strategy.<name>.<Name>Helper
                val helperClazz = Class.forName(
                    "com.melteno.strategy.${splitTypeName[1].lowercase()}.${splitTypeName[1]}Helper"
                )
                val classLoadCostMs = SystemClock.elapsedRealtime() - classLoadStartMs
                val constructorStartMs = SystemClock.elapsedRealtime()
                // Needs a no-arg constructor; an instance that does not implement
                // MediationListener raises IllegalStateException, which the catch below handles.
                val helperInstance = (helperClazz.getDeclaredConstructor()
                    .newInstance() as? MediationListener)
                    ?: throw IllegalStateException("$mediationTypeName 的 Helper 未实现 MediationListener")
                val constructorCostMs = SystemClock.elapsedRealtime() - constructorStartMs
                val initStartMs = SystemClock.elapsedRealtime()
                helperInstance.init(
                    activity,
                    mediationConfig,
                    globalConfig,
                    ArrayList(mediations)
                )
                val initCostMs = SystemClock.elapsedRealtime() - initStartMs
                // The helper is added only after init returns, so a helper whose init throws is
                // never called later.
                listeners.add(helperInstance)
                val createEndMs = SystemClock.elapsedRealtime()
                DGAdLog.d(
                    "MediationManager",
                    "初始化聚合完成: name=$mediationTypeName, " +
                    "classLoad=${classLoadCostMs}ms, create=${constructorCostMs}ms, " +
                    "init=${initCostMs}ms, total=${createEndMs - createStartMs}ms"
                )
            } catch (e: Exception) {
                val createEndMs = SystemClock.elapsedRealtime()
                DGAdLog.e(
                    "MediationManager",
                    "初始化聚合异常: name=$mediationTypeName, elapsed=${createEndMs - createStartMs}ms"
                )
                e.printStackTrace()
            }
        }
        val createTotalEndMs = SystemClock.elapsedRealtime()
        DGAdLog.d(
            "MediationManager",
            "MediationManager 初始化完成: mediations=${mediations.size}, total=${createTotalEndMs - createTotalStartMs}ms"
        )
    }

    fun disableAd(adType: DGAdType) {
        // Forwarded to every helper without filtering on adType.
        listeners.forEach {
            it.disableAd(adType)
        }
    }

    fun pause() {
        listeners.forEach {
            it.pause()
        }
    }

    fun resume() {
        listeners.forEach {
            it.resume()
        }
    }

    fun hideBanner() {
        listeners.forEach {
            it.hideBanner()
        }
    }

    fun setBannerPosition(isTop: Boolean) {
        listeners.forEach {
            it.setBannerPosition(isTop)
        }
    }

    fun isAdReady(
        adType: DGAdType,
        adGrade: Long?,
        adPlatform: Long?
    ): Boolean {
        // The answer comes from the cache alone, not from the helpers; a null grade or platform is
        // passed through as it is.
        return adCacheManager.isAdReady(adType, adGrade, adPlatform)
    }

    fun countAd(
        adType: DGAdType,
        adGrade: Long?,
        adPlatform: Long?
    ): Int {
        return adCacheManager.countAd(adType, adGrade, adPlatform)
    }

    fun showAd(token: String, adPlatform: Long?, adType: DGAdType) {
        // Banners skip the cache. The first helper reporting Max gets show with a null transaction
        // id, and the return inside forEach leaves showAd. With no Max helper, nothing is shown
        // and nothing is logged.
        if (adType == DGAdType.Banner) {
            listeners.forEach {
                if (it.getMediation() == DGAdMedian.Max) {
                    it.show(token, adPlatform, adType, null)
                    return
                }
            }
            return
        }
        // Peeking leaves the ad in the cache; consumeAd removes it only once a display path is
        // found, so the early returns below keep it cached.
        val selectedAd = adCacheManager.peekCacheAd(adPlatform, adType)
        if (selectedAd == null) {
            DGAdLog.e(
                "MediationManager",
                "展示失败：当前没有符合条件的可展示广告，" +
                "广告类型=${adType.name}，广告平台=${adPlatform ?: "不限"}"
            )
            return
        }
        // When the mock controller reports that it showed the ad, the ad is consumed and no helper
        // is called.
        if (DGAdMockAdController.showMockAd(activity, selectedAd)) {
            consumeAd(selectedAd)
            return
        }
        // The first helper with a matching mediation wins; if several share one, the later ones
        // never show.
        val listener = listeners.firstOrNull { it.getMediation() == selectedAd.adMedian }
        if (listener == null) {
            DGAdLog.e(
                "MediationManager",
                "展示失败：缓存广告缺少对应聚合实现，广告类型=${adType.name}，" +
                "聚合=${selectedAd.adMedian}，事务ID=${selectedAd.transactionId ?: ""}"
            )
            return
        }
        // The ad is consumed before show, so it leaves the cache even if the helper's show then
        // fails.
        consumeAd(selectedAd)
        listener.show(token, adPlatform, adType, selectedAd.transactionId)
    }

    private fun consumeAd(info: DGAdInfo) {
        // Cache removal happens right away, while the selected-ad route is updated through
        // postInMain.
        adCacheManager.consumeCacheAd(info)
        DGAdHandler.postInMain {
            setSelectedAd(info)
        }
    }
}
