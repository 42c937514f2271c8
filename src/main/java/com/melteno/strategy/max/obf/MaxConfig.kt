package com.melteno.strategy.max.obf

import org.json.JSONObject

/**
 * MAX 聚合的配置（mediation_Max / mediation_DynamicMax），以及本次配置的全部聚合。
 */
class MaxConfig(val json: JSONObject, val globalConfig: JSONObject, val mediations: Collection<String>) {

    /**
     * 广告类型配置项（init / fullscreen / rewardVideo / banner / native）下的 FunctionClose：
     * key=渠道，value=以 ; 分隔的 adUnitId；没有配置时为空。
     */
    fun channelOf(typeKey: String): Map<String, String> {
        val functionClose = json.optJSONObject(typeKey)?.optJSONObject("FunctionClose") ?: return emptyMap()
        return functionClose.keys().asSequence().associateWith { functionClose.optString(it) }
    }
}
