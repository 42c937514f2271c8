/*
 * Reads one ad type's AdMob block into an AdSlotConfig. The config holds intervals in milliseconds
 * and per-unit eCPMs in config order. A single grade resolver, built once from the global JSON, is
 * shared by every config this parser returns.
 */
package com.melteno.strategy.admob.obf

import com.melteno.googlead.common.model.DGAdGlobalPriceGradeResolver
import com.melteno.googlead.common.model.DGAdType
import org.json.JSONObject

/**
 * 解析 mediation_Admob 中一种广告类型的配置块。块键先取协议键（rewardVideo/fullscreen），没有时取简写键（rv/fs）：
 * {"isDisable": false, "load_interval": 10, "show_interval": 0,
 *  "units": [{"unit_id": "ca-app-pub-…", "ecpm": 20.0}, …]}
 * 间隔单位为秒；ecpm 是广告位的配置价格（美元/千次），付费事件到来前作为广告价格。没有块、isDisable 或没有广告位时关闭。
 * 价格档位按 globalConfig 的阈值划分。
 */
class AdConfigParser(private val json: JSONObject, global: JSONObject) {
    private val gradeResolver = DGAdGlobalPriceGradeResolver(global)

    fun parse(type: DGAdType, protocolKey: String, adoptionKey: String): AdSlotConfig {
        // The protocol key wins when both blocks exist. A missing block leaves block null, which
        // makes the result disabled.
        val block = json.optJSONObject(protocolKey) ?: json.optJSONObject(adoptionKey)
        // LinkedHashMap keeps config order for unitIds. A repeated unit_id keeps its first
        // position but takes the last ecpm.
        val unitEcpms = LinkedHashMap<String, Double>()
        val units = block?.optJSONArray("units")
        for (i in 0 until (units?.length() ?: 0)) {
            val unit = units?.optJSONObject(i) ?: continue
            val unitId = unit.optString("unit_id")
            // Blank ids are skipped, and a unit without ecpm is priced at 0.0.
            if (unitId.isNotBlank()) unitEcpms[unitId] = unit.optDouble("ecpm", 0.0)
        }
        // Seconds become milliseconds by truncation, so load_interval 2.5 gives 2500. Without a
        // block the load interval is 10000 and the show interval is 0.
        return AdSlotConfig(
            disabled = block == null || block.optBoolean("isDisable", false) || unitEcpms.isEmpty(),
            adType = type,
            loadIntervalMs = ((block?.optDouble("load_interval", 10.0) ?: 10.0) * 1000).toLong(),
            showIntervalMs = ((block?.optDouble("show_interval", 0.0) ?: 0.0) * 1000).toLong(),
            unitEcpms = unitEcpms,
            gradeResolver = gradeResolver,
        )
    }
}

/** 一种广告类型的 AdMob 配置；unitIds 按配置顺序。 */
class AdSlotConfig internal constructor(
    val disabled: Boolean,
    val adType: DGAdType,
    val loadIntervalMs: Long,
    val showIntervalMs: Long,
    private val unitEcpms: Map<String, Double>,
    private val gradeResolver: DGAdGlobalPriceGradeResolver,
) {
    val unitIds: List<String> = unitEcpms.keys.toList()

    /**
     * Ids not in the config are priced at 0.0.
     */
    fun ecpmOf(unitId: String): Double = unitEcpms[unitId] ?: 0.0

    fun gradeOf(ecpm: Double) = gradeResolver.resolve(adType, ecpm)
}
