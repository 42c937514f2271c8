/*
 * Turns an algorithm config object into the ordered list of ad unit ids for one ad type; the ad
 * type only labels the result and the log line.
 */
package com.melteno.maxalgo_01.obf

import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog

import org.json.JSONObject

/**
 * 读取 algo_01_density 的配置：{"ad_unit_ids": ["<MAX 广告位 ID>", ...]}。
 */
class AlgorithmHelper {
    /** 一种广告类型的 MAX 广告位：去掉空白与重复，保持配置顺序。 */
    data class MaxUnitSet(val adType: DGAdType, val adUnitIds: List<String>)

    fun collectMaxUnitIds(adType: DGAdType, algorithmConfig: JSONObject): List<String> =
        resolveMaxUnitSet(adType, algorithmConfig).adUnitIds

    fun resolveMaxUnitSet(adType: DGAdType, algorithmConfig: JSONObject): MaxUnitSet {
        val array = algorithmConfig.optJSONArray("ad_unit_ids")
        // A missing array gives an empty list. Each entry is trimmed and empty ones are skipped,
        // and distinct keeps the first of any duplicates.
        val ids = (0 until (array?.length() ?: 0))
            .mapNotNull { array?.optString(it)?.trim()?.takeIf(String::isNotEmpty) }
            .distinct()
        DGAdLog.d(TAG, "algo_01 广告位：广告类型=${adType.name}，ID列表=$ids")
        return MaxUnitSet(adType, ids)
    }

    private companion object {
        const val TAG = "MaxAlgo01"
    }
}
