/*
 * Reads per-ad-type settings from the JSON given at construction, using keys from
 * ChannelType.keyOf. The ad_unit_id and algorithms lookups give null when the type is disabled
 * through isDisable or when the trimmed value is blank.
 */
package com.melteno.strategy.max.obf

import com.melteno.googlead.common.model.DGAdType

import org.json.JSONObject

/**
 * 各广告类型的配置：isDisable、algorithms、algorithms_config，以及普通 MAX 广告位 ad_unit_id。
 */
class AdTypeConfig(private val json: JSONObject, globalConfig: JSONObject, mediations: Collection<String>) {

    /**
     * Null for ad types ChannelType has no key for, and for types whose key is absent from the
     * JSON.
     */
    fun configFor(type: DGAdType): JSONObject? = ChannelType.keyOf(type)?.let { json.optJSONObject(it) }

    // 未禁用且配置了 ad_unit_id 时返回该广告位
    fun adUnitIdOf(type: DGAdType): String? = configFor(type)
        ?.takeUnless { it.optBoolean("isDisable", false) }
        ?.optString("ad_unit_id")?.trim()?.takeIf { it.isNotEmpty() }

    // 未禁用且配置了 algorithms 时返回算法名
    fun algorithmOf(type: DGAdType): String? = configFor(type)
        ?.takeUnless { it.optBoolean("isDisable", false) }
        ?.optString("algorithms")?.trim()?.takeIf { it.isNotEmpty() }

    // algorithms_config 下该算法的配置，没有时为空
    fun algorithmConfigOf(type: DGAdType, algorithm: String): JSONObject =
        configFor(type)?.optJSONObject("algorithms_config")?.optJSONObject(algorithm) ?: JSONObject()
}
