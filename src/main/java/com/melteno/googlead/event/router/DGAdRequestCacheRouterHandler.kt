/*
 * Consumes ad_request_cache events and stores each event's request rows per ad type in
 * DGAdRequestCacheTracker. When no ad changed, it reports those rows directly. Otherwise it passes
 * the changed ad and the inventory list to an inventory tracker.
 */
package com.melteno.googlead.event.router

import com.melteno.googlead.common.model.DGAdEvent
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.event.requestcache.DGAdRequestCacheInventoryTracker
import com.melteno.googlead.event.requestcache.DGAdRequestCacheReporter
import com.melteno.googlead.event.requestcache.DGAdRequestCacheSnapshotProvider
import com.melteno.googlead.event.requestcache.DGAdRequestCacheTracker

/**
 * Handles the core's ad_request_cache events (an ad consumed from the cache, or the startup report
 * of the last session's statistics) and reports each one straight to the direct reporter.
 */
object DGAdRequestCacheRouterHandler {
    private const val EVENT_REQUEST_CACHE = "ad_request_cache"

    /**
     * The tracker's events are turned into params with toEventParams and sent to reportDirect.
     * Request rows and unit names come from DGAdRequestCacheSnapshotProvider.
     */
    private val inventoryTracker = DGAdRequestCacheInventoryTracker(
        reportEvent = { _, eventInfo -> DGAdRequestCacheReporter.reportDirect(eventInfo.toEventParams()) },
        requestInfoProvider = DGAdRequestCacheSnapshotProvider::snapshotRequestInfo,
        adUnitNameResolver = DGAdRequestCacheSnapshotProvider::resolveAdUnitName
    )

    fun handle(event: DGAdEvent): Boolean {
        // false means this handler does not take the event; every later path returns true.
        if (event.eventName != EVENT_REQUEST_CACHE) return false
        // Matches ad_type by exact enum name: "Banner" works, but "banner" finds nothing and the
        // event is consumed with no effect.
        val adType = DGAdType.values().firstOrNull { it.name == event.properties["ad_type"] } ?: return true
        @Suppress("UNCHECKED_CAST")
        val requestInfo = event.properties["ad_request_info"] as? List<Map<String, Any?>> ?: emptyList()
        DGAdRequestCacheTracker.onRequestInfo(adType, requestInfo)
        val changedAd = event.properties["changed_ad"] as? DGAdInfo
        if (changedAd == null) {
            // 启动补报：没有变动的广告，只报上次会话的请求统计
            DGAdRequestCacheReporter.reportDirect(mapOf("ad_type" to adType.name, "ad_request_info" to requestInfo))
        } else {
            // Entries that are not DGAdInfo are dropped, and a missing inventory gives an empty
            // list.
            val inventory = (event.properties["inventory"] as? List<*>)?.filterIsInstance<DGAdInfo>().orEmpty()
            inventoryTracker.onCacheRemoved(changedAd, inventory)
        }
        return true
    }
}
