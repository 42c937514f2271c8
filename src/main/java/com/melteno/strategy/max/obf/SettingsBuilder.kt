package com.melteno.strategy.max.obf

import com.melteno.googlead.common.model.DGAdType

import org.json.JSONObject

/**
 * MAX 初始化时声明的广告位：各广告类型配置的 ad_unit_id。
 */
object SettingsBuilder {
    fun build(json: JSONObject, config: MaxConfig, adTypeConfig: AdTypeConfig): List<String> =
        listOf(DGAdType.Interstitial, DGAdType.RewardedVideo, DGAdType.Banner).mapNotNull(adTypeConfig::adUnitIdOf)
}
