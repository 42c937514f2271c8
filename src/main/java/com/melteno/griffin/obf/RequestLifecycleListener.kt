/*
 * Tracks request outcomes per ad unit and turns them into one report per ad type when an ad is
 * consumed. onAdStartLoad stamps the start time for each type. onAdLoaded and onAdLoadFailed add
 * to the persisted counters through CacheStore, under its lock. onAdRemoved reads the counters for
 * that type, reports them with the current cache list and removes the reported keys.
 */
package com.melteno.griffin.obf

import android.os.SystemClock

import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdAlgo02Event
import com.melteno.googlead.common.model.DGAdEvent
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType

/**
 * 按广告位统计请求（填充、失败及失败耗时）到 CacheStore；广告被展示消耗时，按广告类型上报一次
 * 请求与缓存统计，上报成功后清零。
 */
class RequestLifecycleListener(
    val cacheStore: CacheStore,
    private val sdkInitTimeMillis: Long,
) : DGAdManagerListener {
    /**
     * Holds the latest load start per type, and failure durations are measured from it, so
     * overlapping loads of one type share a single start time.
     */
    private val lastStartByType = mutableMapOf<DGAdType, Long>()
    /**
     * Filled only from successful loads, so a failure from a unit that has never filled is counted
     * under DGAdType.Unknown.
     */
    private val unitTypes = mutableMapOf<String, DGAdType>()

    /** 发送一次上报，返回是否已发出。 */
    val report: (AdRequestParams) -> Boolean = { params ->
        DGAdAlgo02Event.notify(
            DGAdEvent(
                EVENT_AD_REQUEST_CACHE,
                mapOf(
                    "ad_type" to params.adType.name,
                    "changed_ad" to params.changedAd,
                    "inventory" to params.cacheAdList,
                    "ad_request_info" to params.requestInfo,
                    "ad_queue_info" to params.queueInfo,
                    "fill_count" to params.fillCount,
                )
            )
        )
        true
    }

    override fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) {
        lastStartByType[dgAdType] = SystemClock.elapsedRealtime()
    }

    override fun onAdLoaded(adInfo: DGAdInfo) {
        val adType = adInfo.adType ?: return
        val unitId = adInfo.unitId ?: return
        unitTypes[unitId] = adType
        update(AdUnitKey(adType, unitId)) { it.copy(requestCount = it.requestCount + 1, fillCount = it.fillCount + 1) }
    }

    override fun onAdLoadFailed(unitId: String, error: String) {
        val adType = unitTypes[unitId] ?: DGAdType.Unknown
        // Example: a start at 10000 ms elapsed and a failure at 12500 ms give 2500 ms. With no
        // start recorded for the type, the duration is measured from sdkInitTimeMillis, and a
        // negative result is clamped to 0 below.
        val duration = SystemClock.elapsedRealtime() - (lastStartByType[adType] ?: sdkInitTimeMillis)
        update(AdUnitKey(adType, unitId)) {
            it.copy(
                requestCount = it.requestCount + 1,
                failCount = it.failCount + 1,
                failTotalDuration = it.failTotalDuration + duration.coerceAtLeast(0L),
            )
        }
    }

    /** countShow 为 true 表示广告被展示消耗，此时上报该类型的统计。 */
    fun onAdRemoved(adInfo: DGAdInfo, cacheAdList: List<DGAdInfo>, countShow: Boolean) {
        if (!countShow) return
        val adType = adInfo.adType ?: return
        val cachedUnits = cacheAdList.mapNotNull { it.unitId }.toSet()
        val stats = synchronized(cacheStore) {
            cacheStore.loadStats().filterKeys { it.adType == adType }.toList()
        }
        val entries = stats.map { (key, stat) -> stat.toReportEntry(key, key.unitId in cachedUnits, false) }
        // The reported counters are removed only when report returns true; fillCount is the size
        // of the cache list, not a stored stat.
        if (report(AdRequestParams(adType, adInfo, cacheAdList, entries, emptyList(), cacheAdList.size))) {
            synchronized(cacheStore) { cacheStore.markReported(stats) }
        }
    }

    private fun update(key: AdUnitKey, change: (AdUnitStat) -> AdUnitStat) {
        synchronized(cacheStore) { cacheStore.update(key, change) }
    }

    companion object {
        const val EVENT_AD_REQUEST_CACHE = "ad_request_cache"
    }
}
