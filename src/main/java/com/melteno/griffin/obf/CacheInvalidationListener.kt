/*
 * Handles each load callback by caching full-screen ads. An ad first passes through the debug
 * forcing step. It is then dropped if it has expired, or if its transactionId is already in the
 * cache list for its type; otherwise it is appended to adCacheManager.adCacheMap. Only after a
 * successful append does it post MAX fills to the router, record the fill in the user profile and
 * log the cache pool.
 */
package com.melteno.griffin.obf

import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.googlead.common.userprofile.UserProfileService
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.griffin.AdCacheManager
import com.melteno.griffin.debug.DGAdForceNextAdController

/**
 * 把各聚合加载成功的全屏广告放入统一缓存（已过期或重复的不放），通知 MAX 缓存填充，并记录填充到用户画像。
 */
internal class CacheInvalidationListener(
    private val adCacheManager: AdCacheManager,
) : DGAdManagerListener {
    override fun onAdLoaded(adInfo: DGAdInfo) {
        val adType = adInfo.adType ?: return
        if (!adType.isFullScreenAd()) return
        DGAdForceNextAdController.applyToAdInfo(adInfo)
        if (adCacheManager.isExpired(adInfo)) {
            DGAdLog.d(TAG, "广告已过期，不入缓存：${adInfo.transactionId}")
            return
        }
        val cacheAdList = adCacheManager.adCacheMap.getOrPut(adType) { ArrayList() }
        // An ad with a null transactionId is never treated as a duplicate, so every such load is
        // appended.
        if (adInfo.transactionId != null && cacheAdList.any { it.transactionId == adInfo.transactionId }) return
        cacheAdList.add(adInfo)
        // AdMob 据此暂停不高于该 MAX 广告价格的广告位
        if (adInfo.adMedian == DGAdMedian.Max) DGRouter.postLatestValue(DGRouterConstant.MAX_CACHE_FILLED_ROUTER, adType.name, adInfo)
        UserProfileService.recordFill(adInfo)
        DGAdLog.d(TAG, adCacheManager.buildCacheLoadedLog(adInfo, adCacheManager.buildCurrentCachePoolSnapshot()))
    }

    companion object {
        private const val TAG = "AdCacheManager"
    }
}
