/*
 * Gathers the ad unit ids declared to MAX at initialization: for interstitial, rewarded video and
 * banner in that order, each type's configured unit id comes first, then the unit ids its
 * configured algorithm collects, and the combined list is de-duplicated.
 */
package com.melteno.strategy.max.obf

import com.melteno.googlead.common.model.DGAdType

import org.json.JSONObject

/**
 * MAX 初始化时声明的广告位：各广告类型配置的 ad_unit_id，以及配置了算法的类型由该算法收集的广告位。
 */
object SettingsBuilder {
    /**
     * distinct keeps the first occurrence, so a unit shared by two types stays where the earlier
     * type put it.
     */
    fun build(json: JSONObject, config: MaxConfig, adTypeConfig: AdTypeConfig): List<String> =
        listOf(DGAdType.Interstitial, DGAdType.RewardedVideo, DGAdType.Banner).flatMap { type ->
            listOfNotNull(adTypeConfig.adUnitIdOf(type)) + algorithmUnitIdsOf(type, config, adTypeConfig)
        }.distinct()

    // 参数与 MaxHelper.setUpPlacement 调用 createPlacement 时相同
    private fun algorithmUnitIdsOf(type: DGAdType, config: MaxConfig, adTypeConfig: AdTypeConfig): List<String> {
        // A type with no algorithm, or whose algorithm key AlgorithmKeys.create turns into null,
        // adds no extra units.
        val algorithm = adTypeConfig.algorithmOf(type) ?: return emptyList()
        val algo = AlgorithmKeys.create(algorithm) ?: return emptyList()
        // A missing per-type config is passed as an empty JSONObject, and non-String entries in
        // the result, nulls included, are dropped.
        return algo.collectMaxUnitIds(
            type,
            adTypeConfig.algorithmConfigOf(type, algorithm),
            adTypeConfig.configFor(type) ?: JSONObject(),
            config.globalConfig,
            config.mediations.toList(),
        ).filterIsInstance<String>()
    }
}
