/*
 * Wraps a parsed JSON result and reads its sections: per-key mediation configs, globalConfig,
 * info, and per-ad-type third-party values from globalConfig's fullscreen, rewardVideo and banner
 * objects. "mediation_DynamicMax" stands in for "mediation_Max": getConfig prefers it, and
 * getMediation reports it under the "mediation_Max" name. The three Subs getters share the same
 * lookup and return 1.0 or Int.MAX_VALUE when the global config, the type's section or the field
 * is missing.
 */
package com.melteno.griffin.parse

import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog
import org.json.JSONObject

class GlobalConfigParse(
    private val resultJson: JSONObject
) {

    fun getConfig(key: String): JSONObject? {
        // With both keys present the DynamicMax object is returned; with only mediation_Max, that
        // one is returned.
        return if (key == "mediation_Max") {
            resultJson.optJSONObject("mediation_DynamicMax") ?: resultJson.optJSONObject(key)
        } else {
            resultJson.optJSONObject(key)
        }
    }

    fun getGlobalConfig(): JSONObject? {
        return resultJson.optJSONObject("globalConfig")
    }

    fun getInfo(): JSONObject? {
        return resultJson.optJSONObject("info")
    }

    fun getMediation(): ArrayList<String> {
        val mediations = ArrayList<String>()
        val hasDynamicMax = resultJson.optJSONObject("mediation_DynamicMax") != null
        // Order follows JSONObject key iteration; contains matches the substring anywhere in the
        // key.
        for (key in resultJson.keys()) {
            if (key == "mediation_DynamicMax") {
                continue
            }
            if (key.contains("mediation")) {
                mediations.add(key)
            }
        }
        // Keys mediation_DynamicMax and mediation_Admob give [mediation_Admob, mediation_Max]; the
        // contains check avoids a duplicate when mediation_Max also exists.
        if (hasDynamicMax && !mediations.contains("mediation_Max")) {
            mediations.add("mediation_Max")
        }
        return mediations
    }

    /**
     * 通过广告类型获取当前第三方补充比/折扣比
     */
    fun getSubsDiscount(adType: DGAdType): Double {
        val config = getGlobalConfig() ?: run {
            DGAdLog.e("AdCacheManager", "错误, 全局配置为空")
            return 1.0
        }
        var json: JSONObject? = null
        // Only these three types map to a section; any other type falls through to the default.
        when (adType) {
            DGAdType.Interstitial -> json = config.optJSONObject("fullscreen")
            DGAdType.RewardedVideo -> json = config.optJSONObject("rewardVideo")
            DGAdType.Banner -> json = config.optJSONObject("banner")
            else -> {}
        }
        if (json != null) {
            // optDouble returns 1.0 when tp_ecpm_off is missing or not numeric.
            val discount = json.optDouble("tp_ecpm_off", 1.0)
            DGAdLog.d("AdCacheManager", "三方折扣率配置:$discount")
            return discount
        }
        return 1.0
    }

    /**
     * 通过广告类型获取当前第三方补充限制时间
     */
    fun getSubsLimit(adType: DGAdType): Int {
        val config = getGlobalConfig() ?: run {
            DGAdLog.e("AdCacheManager", "错误, 全局配置为空")
            return Int.MAX_VALUE
        }
        var json: JSONObject? = null
        when (adType) {
            DGAdType.Interstitial -> json = config.optJSONObject("fullscreen")
            DGAdType.RewardedVideo -> json = config.optJSONObject("rewardVideo")
            DGAdType.Banner -> json = config.optJSONObject("banner")
            else -> {}
        }
        if (json != null) {
            // tp_queue_time falls back to Int.MAX_VALUE, the same value returned when the config
            // or section is missing.
            val limitMinutes = json.optInt("tp_queue_time", Int.MAX_VALUE)
            DGAdLog.d("AdCacheManager", "超时重制配置时间:$limitMinutes")
            return limitMinutes
        }
        return Int.MAX_VALUE
    }

    /**
     * 通过广告类型获取第三方补充最大次数
     */
    fun getSubsMaxPresents(adType: DGAdType): Int {
        val config = getGlobalConfig() ?: run {
            DGAdLog.e("AdCacheManager", "错误, 全局配置为空")
            return Int.MAX_VALUE
        }
        var json: JSONObject? = null
        when (adType) {
            DGAdType.Interstitial -> json = config.optJSONObject("fullscreen")
            DGAdType.RewardedVideo -> json = config.optJSONObject("rewardVideo")
            DGAdType.Banner -> json = config.optJSONObject("banner")
            else -> {}
        }
        if (json != null) {
            // A missing tp_max_show yields Int.MAX_VALUE, matching the other fallback paths.
            val maxShows = json.optInt("tp_max_show", Int.MAX_VALUE)
            DGAdLog.d("AdCacheManager", "第三方补充次数限制:$maxShows")
            return maxShows
        }
        return Int.MAX_VALUE
    }
}
