package com.melteno.strategy.inhouse.obf

import com.melteno.googlead.common.model.DGAdType
import com.melteno.strategy.inhouse.InHouseHelper
import org.json.JSONObject

/**
 * The loaded, not yet shown InHouse ads, per ad type and cache key (the unit id). Each add and
 * remove is told to helper, which keeps the placements' groups in step.
 */
class AdCache private constructor() {
    var helper: InHouseHelper? = null
    private val caches = HashMap<DGAdType, HashMap<String, MutableList<AdAdapter>>>()

    fun getCacheMap(adType: DGAdType): MutableMap<String, MutableList<AdAdapter>>? = caches[adType]

    /** Highest price first. */
    fun getAdapters(adType: DGAdType): List<AdAdapter> = synchronized(this) {
        caches[adType].orEmpty().values.flatten().sortedByDescending { it.getPrice() }
    }

    /** Whether an ad of the unit is cached. */
    fun hasCache(adType: DGAdType, unit: JSONObject?): Boolean = synchronized(this) {
        unit != null && !caches[adType]?.get(unit.optString("id")).isNullOrEmpty()
    }

    fun getCacheInfo(adType: DGAdType): String = synchronized(this) {
        caches[adType].orEmpty().entries.joinToString { it.key + "×" + it.value.size }
    }

    fun add(adapter: AdAdapter) {
        synchronized(this) {
            caches.getOrPut(adapter.adType) { HashMap() }.getOrPut(adapter.cacheKey) { ArrayList() }.add(adapter)
            helper?.onCacheAdded(this, adapter)
        }
    }

    fun remove(adapter: AdAdapter) {
        synchronized(this) {
            if (caches[adapter.adType]?.get(adapter.cacheKey)?.removeIf { it === adapter } == true) {
                helper?.onCacheRemoved(this, adapter)
            }
        }
    }

    companion object {
        private val instance = AdCache()

        fun getInstance() = instance
    }
}
