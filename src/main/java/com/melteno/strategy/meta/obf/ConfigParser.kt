/*
 * Turns the mediation_Meta JSON into one Config per ad type: buildConfig picks the placement id,
 * preferring the country-specific key, and reads the type's section, falling back to the caller's
 * defaults where a value or the whole section is missing.
 */
package com.melteno.strategy.meta.obf

import com.melteno.googlead.common.model.DGAdType

import org.json.JSONObject

/**
 * 解析 mediation_Meta 配置，每种广告类型一份 [Config]：
 * ```
 * "placement_rv": "<appId>_<placement>",   // 按 unitCodeSuffix；"placement_rv_<国家码>" 优先
 * "rewardVideo": {                          // 按 autoKey；缺少该段即不启用
 *     "auto": true,                         // false 不启用
 *     "max_cache": 1,                       // 最多持有的已加载广告数
 *     "start_delay_ms": 0,                  // 启动后首次竞价的延迟
 *     "retry": 5,                           // 竞价/加载失败后重试间隔（秒），缺省 fallbackRetry
 *     "imp": 4.0                            // 竞价底价（eCPM，美元），缺省 fallbackImp
 * }
 * ```
 */
internal class ConfigParser(private val json: JSONObject, private val countryCode: String) {

    /**
     * Immutable result of buildConfig; retryIntervalMs is already in milliseconds and impFloor is
     * an eCPM in dollars.
     */
    class Config(
        val adType: DGAdType,
        val disabled: Boolean,
        val placementId: String,
        val maxCache: Int,
        val startDelayMs: Long,
        val retryIntervalMs: Long,
        val impFloor: Double,
    )

    /**
     * fallbackRetry is in seconds and fallbackImp is an eCPM, both used only when the section or
     * its key is absent.
     */
    fun buildConfig(
        type: DGAdType,
        autoKey: String,
        unitCodeSuffix: String,
        fallbackRetry: Double,
        fallbackImp: Double,
    ): Config {
        /**
         * optJSONObject gives null when the key is missing or is not an object, and a null section
         * marks the type as disabled.
         */
        val section = json.optJSONObject(autoKey)
        val unitKey = "placement_$unitCodeSuffix"
        /**
         * optString gives an empty string for a missing key, so with suffix "rv" and country "US"
         * the value under "placement_rv_US" wins, a blank one falls back to "placement_rv", and
         * with both absent the id is empty.
         */
        val placementId = json.optString("${unitKey}_$countryCode").ifBlank { json.optString(unitKey) }.trim()
        /**
         * Without a section, maxCache is 0, the delay is 0 and the fallbacks apply; with a
         * section, retry 2.5 gives 2500 ms, and a section that omits "auto" counts as enabled.
         */
        return Config(
            adType = type,
            disabled = section == null || !section.optBoolean("auto", true),
            placementId = placementId,
            maxCache = section?.optInt("max_cache", 1) ?: 0,
            startDelayMs = section?.optLong("start_delay_ms", 0L) ?: 0L,
            retryIntervalMs = ((section?.optDouble("retry", fallbackRetry) ?: fallbackRetry) * 1000).toLong(),
            impFloor = section?.optDouble("imp", fallbackImp) ?: fallbackImp,
        )
    }
}
