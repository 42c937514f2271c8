/*
 * Routes the "max_algo_02" analytics events into request-cache tracking and request-decision
 * reporting. The handle method claims events by name. Request-cache operations update
 * DGAdAlgo02RequestCacheTracker or a shared inventory tracker. Decision operations become a flat
 * parameter map that is reported directly. Separately, onRequestCacheReported parses a JSON
 * request-cache summary from the ad's response extras and passes per-unit failure counts to the
 * same tracker. This object keeps no mutable state of its own; that state lives in the tracker
 * objects it calls.
 */
package com.melteno.googlead.event.algo02

import android.content.Context

import com.melteno.googlead.common.model.DGAdEvent
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.event.requestcache.DGAdRequestCacheInventoryTracker
import com.melteno.googlead.event.router.DGAdEventReporter

import org.json.JSONObject

object DGAdAlgo02RouterHandler {
    private const val PARAM_DECISION_REASON = "decision_reason"
    private const val PARAM_RANDOM_VALUE = "random_value"
    private const val PARAM_AD_UNIT_RANDOM_VALUE = "ad_unit_random_value"
    private const val PARAM_REQUEST_DECISION = "request_decision"
    private const val PARAM_REQUEST_PROBABILITY = "request_probability"
    private const val EVENT_REQUEST_DECISION = "ad_request_decision"
    /**
     * The inventory tracker is built over the algo02 tracker's request and queue snapshots and its
     * name resolver, so cache events see the same state as the request operations below.
     */
    private val inventoryTracker = DGAdRequestCacheInventoryTracker(
        requestInfoProvider = DGAdAlgo02RequestCacheTracker::snapshotRequestInfo,
        queueInfoProvider = DGAdAlgo02RequestCacheTracker::snapshotQueueInfo,
        adUnitNameResolver = DGAdAlgo02AdUnitNameNormalizer::resolve
    )

    fun initialize(context: Context) {
        DGAdAlgo02RequestCacheTracker.initialize(context)
    }

    fun reportStartupPendingFailures() {
        DGAdAlgo02RequestCacheTracker.reportStartupPendingFailures()
    }

    /**
     * The ad is handled only when its extras carry dg_max_algo_02 = true; null extras or a missing
     * flag fail this check. The `?: return` inside the argument list exits the whole function, so
     * a null snapshot never reaches the tracker, while an empty list still does.
     */
    fun onRequestCacheReported(adInfo: DGAdInfo) {
        if (adInfo.responseExtras?.getBoolean("dg_max_algo_02", false) != true) {
            return
        }
        val adType = adInfo.adType ?: return
        DGAdAlgo02RequestCacheTracker.onCacheEventFinalized(
            adType = adType,
            reportedFailures = requestFailureSnapshot(adInfo) ?: return
        )
    }

    /**
     * Returns null when the cache string is missing, blank or not valid JSON, and returns an empty
     * list when the ad_request_info array is absent. An entry is skipped if it is not an object,
     * has a blank name or has no failures. For example, a fail count of 2 with a duration of -5
     * yields a failure with count 2 and duration 0, because negative durations are clamped.
     */
    private fun requestFailureSnapshot(adInfo: DGAdInfo): List<DGAdAlgo02ReportedFailure>? {
        val rawCache = adInfo.responseExtras?.getString("ad_request_cache")
            ?.takeIf { it.isNotBlank() }
            ?: return null
        return runCatching {
            val items = JSONObject(rawCache).optJSONArray("ad_request_info") ?: return emptyList()
            buildList {
                for (index in 0 until items.length()) {
                    val item = items.optJSONObject(index) ?: continue
                    val adUnitName = item.optString("ad_unit_name").takeIf { it.isNotBlank() } ?: continue
                    val failCount = item.optInt("ad_request_fail_count", 0)
                    if (failCount <= 0) continue
                    add(
                        DGAdAlgo02ReportedFailure(
                            adUnitName = adUnitName,
                            failCount = failCount,
                            failTotalDuration = item.optLong("ad_request_fail_total_duration", 0L).coerceAtLeast(0L)
                        )
                    )
                }
            }
        }.getOrNull()
    }

    /**
     * Returning true tells the caller that this handler consumed the event; any other name is left
     * for other handlers.
     */
    fun handle(event: DGAdEvent): Boolean {
        if (event.eventName == "max_algo_02_request_cache_track") {
            handleRequestCache(event)
            return true
        }
        if (event.eventName == "max_algo_02_request_decision_track") {
            handleDecision(event)
            return true
        }
        return false
    }

    private fun handleRequestCache(event: DGAdEvent) {
        // A missing or unknown operation is silently ignored. Request operations need a valid ad
        // type and a unit name, and cache operations need a changed_ad.
        when (event.properties["operation"] as? String) {
            "slot_state_snapshot" -> {
                val adType = adType(event) ?: return
                DGAdAlgo02RequestCacheTracker.updateSlotStates(adType, slotStates(event))
            }

            "request_start" -> {
                val adType = adType(event) ?: return
                val adUnitName = rawAdUnitName(event) ?: return
                DGAdAlgo02RequestCacheTracker.onRequestStart(adType, adUnitName)
            }

            "request_success" -> {
                val adType = adType(event) ?: return
                val adUnitName = rawAdUnitName(event) ?: return
                DGAdAlgo02RequestCacheTracker.onRequestSuccess(adType, adUnitName)
            }

            "request_fail" -> {
                val adType = adType(event) ?: return
                val adUnitName = rawAdUnitName(event) ?: return
                DGAdAlgo02RequestCacheTracker.onRequestFail(adType, adUnitName)
            }

            "cache_added" -> {
                val payload = cachePayload(event) ?: return
                inventoryTracker.onCacheAdded(payload.first, payload.second)
            }

            "cache_consume_pending" -> {
                val payload = cachePayload(event) ?: return
                // The true flag separates a pending-consume removal from the invalidation case
                // below, which passes false.
                inventoryTracker.onCacheRemoved(payload.first, payload.second, true)
            }

            "cache_invalidated" -> {
                val payload = cachePayload(event) ?: return
                inventoryTracker.onCacheRemoved(payload.first, payload.second, false)
            }

            "display_success" -> changedAd(event)?.let(inventoryTracker::onAdDisplayed)
            "display_fail" -> {
                // When the event carries no changed_ad, the transaction id is used instead to mark
                // the display failure.
                changedAd(event)?.let { inventoryTracker.onAdDisplayFailed(it) }
                    ?: transactionId(event)?.let { inventoryTracker.onAdDisplayFailed(it) }
            }
        }
    }

    private fun handleDecision(event: DGAdEvent) {
        val adType = adType(event) ?: return
        val operation = event.properties["operation"] as? String ?: return
        // Only these three operations are reported, and an unavailable ad unit still counts as a
        // request. Any other operation drops the event.
        val requestDecision = when (operation) {
            "request_selected" -> "request"
            "ad_unit_unavailable" -> "request"
            "probability_miss" -> "no_request"
            else -> return
        }
        // The reason defaults to the operation name when no reason string is attached.
        val reason = event.properties["reason"] as? String ?: operation
        val eventParams = linkedMapOf<String, Any?>(
            "ad_type" to adType.name,
            PARAM_REQUEST_DECISION to requestDecision,
            PARAM_DECISION_REASON to reason
        )
        (event.properties["request_probability"] as? Double)?.let {
            eventParams[PARAM_REQUEST_PROBABILITY] = it
        }
        (event.properties["request_random_value"] as? Double)?.let {
            eventParams[PARAM_RANDOM_VALUE] = it
        }
        (event.properties["ad_unit_random_value"] as? Double)?.let {
            eventParams[PARAM_AD_UNIT_RANDOM_VALUE] = it
        }
        val adUnitName = rawAdUnitName(event)
        // For probability_miss, or when no unit name is present, the unit name is sent as an empty
        // string and no queue status is added.
        if (adUnitName != null && operation != "probability_miss") {
            eventParams["ad_unit_name"] = DGAdAlgo02AdUnitNameNormalizer.normalize(adUnitName)
            val adUnitState = event.properties["ad_unit_state"] as? String
            eventParams["ad_queue_status"] = DGAdAlgo02RequestCacheTracker.queueStatusFor(adUnitState)
        } else {
            eventParams["ad_unit_name"] = ""
        }
        DGAdEventReporter.reportDirect(EVENT_REQUEST_DECISION, eventParams)
    }

    private fun adType(event: DGAdEvent): DGAdType? {
        val raw = event.properties["ad_type"] as? String ?: return null
        // Matching is by exact enum name, and Unknown is excluded, so events tagged "Unknown" are
        // dropped like unrecognised ones.
        return DGAdType.values().firstOrNull { it.name == raw && it != DGAdType.Unknown }
    }

    private fun rawAdUnitName(event: DGAdEvent): String? =
        event.properties["ad_unit_name"] as? String

    private fun changedAd(event: DGAdEvent): DGAdInfo? =
        event.properties["changed_ad"] as? DGAdInfo

    private fun transactionId(event: DGAdEvent): String? =
        event.properties["transaction_id"] as? String

    private fun cachePayload(event: DGAdEvent): Pair<DGAdInfo, List<DGAdInfo>>? {
        val changedAd = changedAd(event) ?: return null
        // Non-DGAdInfo elements are dropped and a missing list becomes empty, but a missing
        // changed_ad drops the whole event.
        val inventory = (event.properties["inventory"] as? List<*>)
            ?.mapNotNull { it as? DGAdInfo }
            ?: emptyList()
        return changedAd to inventory
    }

    private fun slotStates(event: DGAdEvent): List<Pair<String, String>> {
        // Entries that are not maps or lack either string field are skipped. A missing list yields
        // an empty list, which is still passed to updateSlotStates.
        return (event.properties["slot_states"] as? List<*>)
            ?.mapNotNull { state ->
                val map = state as? Map<*, *> ?: return@mapNotNull null
                val adUnitName = map["ad_unit_name"] as? String ?: return@mapNotNull null
                val adUnitState = map["ad_unit_state"] as? String ?: return@mapNotNull null
                adUnitName to adUnitState
            }
            .orEmpty()
    }
}
