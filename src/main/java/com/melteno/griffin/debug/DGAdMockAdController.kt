/*
 * Fabricates debug-only ads, but only while the debugger setting is on, and announces each one
 * through the ad manager listener's onAdLoaded as if it had really loaded. Each mock ad gets a
 * record in mockAds, which feeds the summary counts, and an entry in showingMockAds, which lets
 * the showing activity look the ad up by transaction id. The mockAds list is also the lock for
 * both collections. A cache map registered from outside lets mock entries be purged. showMockAd
 * uses up the record and starts the mock activity by class name, and a failed start is reported as
 * a display failure.
 */
package com.melteno.griffin.debug

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.griffin.obf.MockAdRecord
import java.util.UUID

object DGAdMockAdController {

    /**
     * isMockAd reads this extra back, so any DGAdInfo whose responseExtras hold true under this
     * key counts as mock, whatever created it.
     */
    const val DEBUG_MOCK_AD = "debug_mock_ad"
    const val EXTRA_TRANSACTION_ID = "debug_mock_transaction_id"

    /**
     * Set only through registerAdCacheMap; while null, the cache purge does nothing and the
     * snapshot returns null.
     */
    var adCacheMap: Map<DGAdType, ArrayList<DGAdInfo>>? = null
    val mockAds = mutableListOf<MockAdRecord>()

    fun removeMockAdsFromCache() {
        // Removes in place from the registered lists, outside the mockAds lock.
        adCacheMap?.values?.forEach { it.removeAll(DGAdMockAdController::isMockAd) }
    }

    fun addMockAd(grade: DGAdGrade, platform: DGAdPlatform, price: Double, type: DGAdType): Boolean {
        if (!DataTransferStation.settings.isDebuggerEnabled) return false
        // The id is unique per mock ad, even within one millisecond. It keys both the record list
        // and showingMockAds.
        val transactionId = "debug_mock_${System.currentTimeMillis()}_${UUID.randomUUID()}"
        val responseExtras = Bundle().apply {
            putBoolean(DEBUG_MOCK_AD, true)
        }
        // Cost price is price times 0.001, e.g. 2.0 gives 0.002; isRevenuePlatform is false only
        // for Admob, GoogleAdManager and Facebook.
        val ad = DGAdInfo(
            dgAdPlatform            = platform,
            dgTpAdPlatformDefine    = platform.getName(),
            dgAdType                = type,
            dgAdGrade               = grade,
            dgAdPrice               = price,
            dgCostPrice             = price * 0.001,
            dgPriceAccuracy         = "debug",
            dgCurrency              = "USD",
            dgAdUnitId              = "debug_mock_unit",
            dgNetworkAdUnitId       = "debug_mock_network_unit",
            dgAdMedian              = DGAdMedian.Unknown,
            transactionId           = transactionId,
            dgLoadTime              = System.currentTimeMillis(),
            responseExtras          = responseExtras,
            isRevenuePlatform       = platform != DGAdPlatform.Admob
                    && platform != DGAdPlatform.GoogleAdManager
                    && platform != DGAdPlatform.Facebook
        )
        // Record and map entry are added under one lock, so the summary and the lookup see the
        // same set.
        synchronized(mockAds) {
            mockAds.add(MockAdRecord(transactionId, grade, type))
            showingMockAds[transactionId] = ad
        }
        DGAdHandler.adManagerListener.onAdLoaded(ad)
        return true
    }

    fun clearMockAds() {
        synchronized(mockAds) {
            mockAds.clear()
            showingMockAds.clear()
        }
        // Purges the cache after releasing the lock, since that step mutates lists outside it.
        removeMockAdsFromCache()
    }

    /**
     * Each list is copied with toList, so callers can iterate while the cache changes; the
     * DGAdInfo objects themselves are shared.
     */
    fun getAdCacheMapSnapshot(): Map<DGAdType, List<DGAdInfo>>? = adCacheMap?.mapValues { (_, ads) ->
        ads.toList()
    }

    fun getMockAdCacheSummary(): String {
        val snapshot = synchronized(mockAds) { mockAds.toList() }
        // The breakdowns count only High/Middle/Low and Interstitial/RewardedVideo, so with one
        // Banner among three records the total is 3 but In+Re sums to 2.
        return "模拟广告缓存：${snapshot.size} 个\n等级：H=${snapshot.count { it.grade == DGAdGrade.High }}，M=${snapshot.count { it.grade == DGAdGrade.Middle }}，L=${snapshot.count { it.grade == DGAdGrade.Low }}\n类型：In=${snapshot.count { it.type == DGAdType.Interstitial }}，Re=${snapshot.count { it.type == DGAdType.RewardedVideo }}"
    }

    /**
     * Entries outlive showMockAd; they go only through removeShowingMockAdInfo, clearMockAds or a
     * failed launch.
     */
    private val showingMockAds = mutableMapOf<String, DGAdInfo>()

    fun getShowingMockAdInfo(transactionId: String?): DGAdInfo? {
        if (transactionId == null) return null
        return synchronized(mockAds) { showingMockAds[transactionId] }
    }

    fun isMockAd(adInfo: DGAdInfo?): Boolean {
        // A null adInfo, null extras or a missing key all yield false.
        return adInfo?.responseExtras?.getBoolean(DEBUG_MOCK_AD, false) == true
    }

    fun registerAdCacheMap(adCacheMap: MutableMap<DGAdType, ArrayList<DGAdInfo>>) {
        // Ignored while the debugger is off, so adCacheMap stays null.
        if (!DataTransferStation.settings.isDebuggerEnabled) return
        this.adCacheMap = adCacheMap
    }

    fun removeShowingMockAdInfo(transactionId: String?) {
        if (transactionId == null) return
        synchronized(mockAds) {
            showingMockAds.remove(transactionId)
        }
    }

    fun showMockAd(activity: Activity, adInfo: DGAdInfo): Boolean {
        if (!DataTransferStation.settings.isDebuggerEnabled) return false
        if (!isMockAd(adInfo)) return false
        // Drops only the first record with this id and skips removal for a null id; the
        // showingMockAds entry stays so the started activity can still fetch the ad.
        adInfo.transactionId?.let { transactionId ->
            synchronized(mockAds) {
                val iterator = mockAds.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().transactionId == transactionId) {
                        iterator.remove()
                        break
                    }
                }
            }
        }
        try {
            // The class is resolved at runtime, so its absence raises an exception that the catch
            // below handles.
            val activityClass = Class.forName("com.melteno.debug_griffin_ad_tool.settingActivity.mock.DebugMockAdActivity")
            val intent = Intent(activity, activityClass)
            intent.putExtra(EXTRA_TRANSACTION_ID, adInfo.transactionId)
            activity.startActivity(intent)
        } catch (e: Exception) {
            removeShowingMockAdInfo(adInfo.transactionId)
            DGAdLog.e("DGAdMockAdController", "启动模拟广告失败: ${e.message}")
            e.printStackTrace()
            DGAdHandler.adManagerListener.onAdDisplayFailed(adInfo)
        }
        // Returns true even after a failed launch, because that failure was already reported
        // through onAdDisplayFailed.
        return true
    }
}
