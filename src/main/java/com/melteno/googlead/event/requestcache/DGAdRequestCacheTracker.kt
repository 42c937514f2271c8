package com.melteno.googlead.event.requestcache

import android.content.Context
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog

/**
 * Request rows of the ads outside algo02: the latest per-ad-unit request statistics of each ad type,
 * as the core reports them with each ad_request_cache event. Ad units are named by their unit id.
 */
object DGAdRequestCacheTracker {
    private const val TAG = "AdRequestCache"

    private val requestInfoByType = LinkedHashMap<DGAdType, List<Map<String, Any?>>>()

    fun initialize(context: Context) {
        // 统计按会话计，启动时从空开始
        synchronized(this) { requestInfoByType.clear() }
        DGAdLog.d(TAG, "request cache tracker initialized: ${context.packageName}")
    }

    fun onRequestInfo(adType: DGAdType, requestInfo: List<Map<String, Any?>>) {
        synchronized(this) { requestInfoByType[adType] = requestInfo }
    }

    fun snapshotRequestInfo(adType: DGAdType): List<Map<String, Any?>> =
        synchronized(this) { requestInfoByType[adType].orEmpty() }

    /**
     * Every known ad unit of the type plus the ready ones: 1 when it has a cached ad, else 3.
     */
    fun snapshotQueueInfo(adType: DGAdType, readyAdUnitNames: Collection<String>): List<Map<String, Any>> {
        val known = snapshotRequestInfo(adType).mapNotNull { it["ad_unit_name"] as? String }
        return (known + readyAdUnitNames).filter { it.isNotBlank() }.distinct().map {
            mapOf("ad_unit_name" to it, "ad_queue_status" to if (it in readyAdUnitNames) 1 else 3)
        }
    }

    fun resolveAdUnitName(adInfo: DGAdInfo): String = adInfo.unitId.orEmpty()
}
