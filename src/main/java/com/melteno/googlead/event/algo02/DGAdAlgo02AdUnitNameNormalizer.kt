/*
 * Produces ad unit names that carry a "max_" prefix. The name comes from the ad's response extras
 * and falls back to DGAdRequestCacheTracker when the extra is absent or blank.
 */
package com.melteno.googlead.event.algo02

import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.event.requestcache.DGAdRequestCacheTracker

object DGAdAlgo02AdUnitNameNormalizer {

    private const val MAX_PREFIX = "max_"
    private const val RAW_NAME_EXTRA = "dg_algo02_ad_unit_name"

    fun normalize(rawName: String?): String {
        val trimmed = rawName?.trim().orEmpty()
        if (trimmed.isEmpty()) {
            return ""
        }
        // " foo " becomes "max_foo" and "max_foo" stays as is. The check is case-sensitive, so
        // "MAX_foo" becomes "max_MAX_foo".
        return if (trimmed.startsWith(MAX_PREFIX)) trimmed else MAX_PREFIX + trimmed
    }

    fun resolve(adInfo: DGAdInfo): String {
        val normalized = normalize(adInfo.responseExtras?.getString(RAW_NAME_EXTRA))
        // The fallback name is returned without normalization.
        return normalized.ifBlank { DGAdRequestCacheTracker.resolveAdUnitName(adInfo) }
    }
}
