/*
 * Tracks how the cached inventory of rewarded video and interstitial ads changes and turns each
 * add or remove into a request-cache event. Per-type fill statistics are updated first and then
 * copied into the event, together with request and queue snapshots from the injected providers.
 * Add events are reported and finalized at once. Remove events that wait on a display are
 * reported, then held by transaction id: a display attaches and finalizes them, while a display
 * failure drops them unfinalized. All state lives in plain in-memory maps with no locking.
 */
package com.melteno.googlead.event.requestcache

import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType

import java.util.concurrent.TimeUnit

class DGAdRequestCacheInventoryTracker(
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val reportEvent: (DGAdInfo, DGAdRequestCacheInfo) -> Unit = DGAdRequestCacheReporter::report,
    private val attachEvent: (DGAdInfo, DGAdRequestCacheInfo) -> Unit = DGAdRequestCacheReporter::attach,
    private val requestInfoProvider: (DGAdType) -> List<Map<String, Any?>> = DGAdRequestCacheTracker::snapshotRequestInfo,
    private val queueInfoProvider: (DGAdType, Collection<String>) -> List<Map<String, Any>> = DGAdRequestCacheTracker::snapshotQueueInfo,
    private val adUnitNameResolver: (DGAdInfo) -> String = DGAdRequestCacheTracker::resolveAdUnitName,
    private val onEventFinalized: (DGAdRequestCacheInfo) -> Unit = {}
) {
    // Per-type fill state: fillCount counts drops from non-empty to empty, and lastEmptyTimeMillis
    // is when the inventory last became empty, or when the tracker was created.
    private data class CacheStats(
        var fillCount: Int = 0,
        var lastEmptyTimeMillis: Long = 0L,
        var isEmpty: Boolean = true,
        var fillIntervalSeconds: Long = 0L
    )

    // Used as the starting "last empty" time, so a type's first interval is measured from tracker
    // creation.
    private val initTimeMillis = clock()
    private val statsMap = mutableMapOf<DGAdType, CacheStats>()

    // Remove events waiting for the display result, keyed by transaction id
    private val pendingRemoveMap = linkedMapOf<String, DGAdRequestCacheInfo>()

    fun onCacheAdded(changedAd: DGAdInfo, inventory: List<DGAdInfo>) {
        /**
         * Only rewarded video and interstitial ads are tracked; any other or null type is ignored,
         * and no event is built.
         */
        val adType = changedAd.adType.trackedAdType() ?: return
        updateFillStatsOnAdd(adType)
        val event = buildEvent(
            action = "add",
            changedAd = changedAd,
            adType = adType,
            inventory = inventory
        )
        reportEvent(changedAd, event)
        onEventFinalized(event)
    }

    fun onCacheRemoved(
        changedAd: DGAdInfo,
        inventory: List<DGAdInfo>,
        pendingDisplay: Boolean = false
    ) {
        val adType = changedAd.adType.trackedAdType() ?: return
        // Stats are updated before the event is built, so the event carries the post-removal fill
        // count and interval.
        updateFillStatsOnRemove(adType, inventory)
        val event = buildEvent(
            action = "remove",
            changedAd = changedAd,
            adType = adType,
            inventory = inventory
        )
        reportEvent(changedAd, event)
        // With a null or blank transaction id, the remove event is reported but never finalized. A
        // repeated id replaces the earlier pending event.
        if (pendingDisplay) {
            changedAd.transactionId
                ?.takeIf { it.isNotBlank() }
                ?.let { pendingRemoveMap[it] = event }
        }
    }

    fun onAdDisplayed(adInfo: DGAdInfo) {
        // Nothing happens if the ad has no transaction id or no remove event is pending for it.
        // Blank ids are never stored, so they also find nothing.
        val event = adInfo.transactionId?.let { pendingRemoveMap.remove(it) } ?: return
        attachEvent(adInfo, event)
        onEventFinalized(event)
    }

    fun onAdDisplayFailed(transactionId: String?) {
        // Drops the pending event without attaching or finalizing it.
        transactionId?.takeIf { it.isNotBlank() }?.let { pendingRemoveMap.remove(it) }
    }

    fun onAdDisplayFailed(adInfo: DGAdInfo) {
        onAdDisplayFailed(adInfo.transactionId)
    }

    private fun buildEvent(
        action: String,
        changedAd: DGAdInfo,
        adType: DGAdType,
        inventory: List<DGAdInfo>
    ): DGAdRequestCacheInfo {
        val fillStats = getStats(adType)
        return DGAdRequestCacheInfo(
            adType = adType,
            fillCount = fillStats.fillCount,
            fillInterval = fillStats.fillIntervalSeconds,
            cacheAdInfo = listOf(buildCacheActionInfo(action, changedAd)),
            requestInfo = requestInfoProvider(adType),
            cacheInfo = inventory.map { adInfo -> buildAdInfoMap(adInfo, includeTier = true) },
            queueInfo = queueInfoProvider(adType, getReadyAdUnitNames(inventory))
        )
    }

    private fun buildCacheActionInfo(action: String, adInfo: DGAdInfo): Map<String, Any?> {
        val event = linkedMapOf<String, Any?>("ad_action" to action)
        event.putAll(buildAdInfoMap(adInfo, includeTier = true))
        return event
    }

    private fun buildAdInfoMap(adInfo: DGAdInfo, includeTier: Boolean): Map<String, Any?> {
        return buildMap {
            if (includeTier) {
                put("ad_tier", adInfo.adGrade.toAdTier())
            }
            put("ad_unit_name", adUnitNameResolver(adInfo))
            // The unit falls back from networkUnitId to unitId to an empty string, and the
            // platform falls back from platform name to networkName.
            put("ad_unit", adInfo.networkUnitId ?: adInfo.unitId ?: "")
            put("ad_platform", adInfo.platform?.name ?: adInfo.networkName ?: "")
            put("ad_unit_id", adInfo.unitId ?: "")
            put("ad_ecpm", adInfo.ecpm ?: 0.0)
        }
    }

    private fun getReadyAdUnitNames(inventory: List<DGAdInfo>): List<String> {
        // Ad units whose resolved name is blank are left out of the queue snapshot.
        return inventory.map(adUnitNameResolver).filter { it.isNotBlank() }
    }

    private fun updateFillStatsOnAdd(adType: DGAdType) {
        updateFillInterval(adType)
        getStats(adType).isEmpty = false
    }

    private fun updateFillStatsOnRemove(adType: DGAdType, inventory: List<DGAdInfo>) {
        updateFillInterval(adType)
        // A removal that leaves ads in the cache does not count as an empty transition.
        if (inventory.isNotEmpty()) {
            getStats(adType).isEmpty = false
            return
        }
        val fillStats = getStats(adType)
        // The count rises only on a non-empty to empty transition. Further removals that find the
        // type already empty do not count again.
        val shouldIncreaseFillCount = !fillStats.isEmpty
        if (shouldIncreaseFillCount) {
            fillStats.fillCount += 1
        }
        fillStats.isEmpty = true
        fillStats.lastEmptyTimeMillis = clock()
    }

    private fun updateFillInterval(adType: DGAdType) {
        val now = clock()
        val fillStats = getStats(adType)
        // Example: last empty at 10,000 ms and now 25,500 ms gives 15,500 ms, which truncates to
        // 15 seconds. A clock that goes backwards yields 0 rather than a negative value.
        val intervalMillis = (now - fillStats.lastEmptyTimeMillis).coerceAtLeast(0L)
        fillStats.fillIntervalSeconds = TimeUnit.MILLISECONDS.toSeconds(intervalMillis)
    }

    private fun getStats(adType: DGAdType): CacheStats {
        // A type's stats are created lazily on first use, starting empty, with fill count 0.
        return statsMap.getOrPut(adType) { CacheStats(lastEmptyTimeMillis = initTimeMillis) }
    }

    private fun DGAdType?.trackedAdType(): DGAdType? {
        return when (this) {
            DGAdType.RewardedVideo,
            DGAdType.Interstitial -> this
            else -> null
        }
    }

    // A null or unrecognized grade is reported as "unknown".
    private fun DGAdGrade?.toAdTier(): String = when (this) {
        DGAdGrade.High -> "high"
        DGAdGrade.Middle -> "middle"
        DGAdGrade.Low -> "low"
        else -> "unknown"
    }
}
