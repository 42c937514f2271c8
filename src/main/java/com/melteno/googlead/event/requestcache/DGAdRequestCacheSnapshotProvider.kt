/*
 * Gives one view of cached request info for an ad type by merging two trackers' snapshots, keyed
 * by ad unit name. It also picks which of the two resolves an ad's unit name, based on a boolean
 * flag in the ad's response extras.
 */
package com.melteno.googlead.event.requestcache

import android.os.Bundle
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.event.algo02.DGAdAlgo02AdUnitNameNormalizer
import com.melteno.googlead.event.algo02.DGAdAlgo02RequestCacheTracker

object DGAdRequestCacheSnapshotProvider {
    private const val EXTRA_MAX_ALGO_02 = "dg_max_algo_02"

    @JvmStatic
    fun snapshotRequestInfo(adType: DGAdType): List<Map<String, Any?>> {
        val commonItems = DGAdRequestCacheTracker.snapshotRequestInfo(adType)
        val algo02Items = DGAdAlgo02RequestCacheTracker.snapshotRequestInfo(adType)
        // Common items go first, so an algo02 item with the same ad unit name wins.
        return mergeByAdUnitName(commonItems, algo02Items)
    }

    @JvmStatic
    fun resolveAdUnitName(adInfo: DGAdInfo): String {
        return if (isAlgo02(adInfo)) {
            DGAdAlgo02AdUnitNameNormalizer.resolve(adInfo)
        } else {
            DGAdRequestCacheTracker.resolveAdUnitName(adInfo)
        }
    }

    private fun mergeByAdUnitName(
        commonItems: List<Map<String, Any?>>,
        algo02Items: List<Map<String, Any?>>
    ): List<Map<String, Any?>> {
        // Re-putting a key in a LinkedHashMap keeps its first position. For example, common [A, B]
        // plus algo02 [B] gives [A, B], where B is the algo02 map. Items whose "ad_unit_name" is
        // missing, blank or not a String are dropped.
        val merged = LinkedHashMap<String, Map<String, Any?>>()
        (commonItems + algo02Items).forEach { item ->
            val adUnitName = item["ad_unit_name"] as? String
            if (!adUnitName.isNullOrBlank()) {
                merged[adUnitName] = item
            }
        }
        return merged.values.toList()
    }

    private fun isAlgo02(adInfo: DGAdInfo): Boolean {
        // An ad with no extras, or without the flag set, uses the common tracker's resolution.
        val responseExtras = adInfo.responseExtras ?: return false
        return responseExtras.getBoolean(EXTRA_MAX_ALGO_02, false)
    }
}
