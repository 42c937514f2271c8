package com.melteno.googlead.event.requestcache

import android.os.Bundle
import com.melteno.googlead.common.model.DGAdType
import org.json.JSONObject

/**
 * One ad_request_cache event: the cache change, the fill statistics, and the request, cache and
 * queue rows of one ad type.
 */
class DGAdRequestCacheInfo(
    private val adType: DGAdType,
    private val fillCount: Int,
    private val fillInterval: Long,
    private val cacheAdInfo: List<Map<String, Any?>>,
    private val requestInfo: List<Map<String, Any?>>,
    private val cacheInfo: List<Map<String, Any?>>,
    private val queueInfo: List<Map<String, Any>>
) {
    fun toEventParams(): Map<String, Any?> = linkedMapOf(
        "ad_type" to adType.name,
        "ad_fill_count" to fillCount,
        "ad_fill_interval" to fillInterval,
        "ad_cache_ad_info" to cacheAdInfo,
        "ad_request_info" to requestInfo,
        "ad_cache_info" to cacheInfo,
        "ad_queue_info" to queueInfo
    )

    // The params travel in the ad's extras as one JSON string under the event name.
    fun toBundle(): Bundle = Bundle().apply {
        putString("ad_request_cache", JSONObject(toEventParams()).toString())
    }
}
