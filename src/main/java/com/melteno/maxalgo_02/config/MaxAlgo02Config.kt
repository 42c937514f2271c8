/*
 * Holds the active MaxAlgo_02 settings for one ad type; every section except adType has a default,
 * so only adType must be supplied.
 */
package com.melteno.maxalgo_02.config

import com.melteno.googlead.common.model.DGAdType

/**
 * 生效中的 MaxAlgo_02 配置。
 */
data class MaxAlgo02Config(
    val adType: DGAdType,
    val adUnits: List<Algo02AdUnitConfig> = emptyList(),
    val requestProbability: Algo02RequestProbabilityConfig = Algo02RequestProbabilityConfig(),
    val slotWeight: Algo02SlotWeightConfig = Algo02SlotWeightConfig(),
    val failureAdjustment: Algo02FailureAdjustmentConfig = Algo02FailureAdjustmentConfig(),
    val routingTimingSeconds: Algo02RoutingTimingConfig = Algo02RoutingTimingConfig(),
    val validationErrors: List<String> = emptyList(),
) {
    /**
     * True only when at least one ad unit exists and no validation error was recorded.
     */
    val isValid: Boolean
        get() = adUnits.isNotEmpty() && validationErrors.isEmpty()
}
