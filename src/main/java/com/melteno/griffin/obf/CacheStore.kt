/*
 * Keeps per-ad-unit request counters, keyed by ad type and unit id, as one JSON array string in
 * private SharedPreferences. Both update and markReported read the whole array into a map, change
 * the map and write it all back. Because every write is a full read-modify-write of that one
 * string, callers hold the instance lock around each call.
 */
package com.melteno.griffin.obf

import android.content.Context

import com.melteno.googlead.common.model.DGAdType

import org.json.JSONArray
import org.json.JSONObject

/**
 * 各广告位的请求统计，持久化在 SharedPreferences 中，未上报的统计在下次启动时补报。
 * 调用方以本对象为锁。
 */
class CacheStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun loadStats(): Map<AdUnitKey, AdUnitStat> {
        val array = JSONArray(preferences.getString(KEY_STATS, "[]"))
        val stats = LinkedHashMap<AdUnitKey, AdUnitStat>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            // An entry whose ad_type matches no DGAdType name is skipped on load, so the next save
            // drops it.
            val adType = DGAdType.entries.firstOrNull { it.name == item.optString("ad_type") } ?: continue
            // A duplicate key later in the array overwrites an earlier one, and a missing numeric
            // field reads as 0.
            stats[AdUnitKey(adType, item.optString("unit_id"))] = AdUnitStat(
                requestCount = item.optInt("request_count"),
                fillCount = item.optInt("fill_count"),
                failCount = item.optInt("fail_count"),
                failTotalDuration = item.optLong("fail_total_duration"),
            )
        }
        return stats
    }

    fun update(key: AdUnitKey, change: (AdUnitStat) -> AdUnitStat) {
        val stats = loadStats().toMutableMap()
        // A key not seen before starts from an AdUnitStat with every counter at zero.
        stats[key] = change(stats[key] ?: AdUnitStat())
        save(stats)
    }

    /** 已上报的统计清零。 */
    fun markReported(reported: List<Pair<AdUnitKey, AdUnitStat>>) {
        val stats = loadStats().toMutableMap()
        // Only the keys are matched here; the stat values in each pair are ignored.
        reported.forEach { (key, _) -> stats.remove(key) }
        save(stats)
    }

    private fun save(stats: Map<AdUnitKey, AdUnitStat>) {
        val array = JSONArray()
        stats.forEach { (key, stat) ->
            array.put(
                JSONObject()
                    .put("ad_type", key.adType.name)
                    .put("unit_id", key.unitId)
                    .put("request_count", stat.requestCount)
                    .put("fill_count", stat.fillCount)
                    .put("fail_count", stat.failCount)
                    .put("fail_total_duration", stat.failTotalDuration)
            )
        }
        // apply() writes to disk asynchronously, but the in-memory value updates at once, so the
        // next loadStats already sees this save.
        preferences.edit().putString(KEY_STATS, array.toString()).apply()
    }

    companion object {
        private const val PREFS_NAME = "griffin_ad_unit_stats"
        private const val KEY_STATS = "stats"
    }
}
