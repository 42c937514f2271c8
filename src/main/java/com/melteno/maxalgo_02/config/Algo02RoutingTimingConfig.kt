package com.melteno.maxalgo_02.config

/**
 * 自动路由时序配置。
 *
 * @property retryTick 自动路由周期 tick（默认 `15`）。
 * @property firstRequestDelay 首次允许发起请求的延迟（默认 `10`）。
 * @property cacheConsumedTriggerDelay 广告消耗后再次尝试延迟（默认 `2`）。
 * @property networkCallbackTriggerDelay 网络回调后再次尝试延迟（默认 `2`）。
 * @property slotStateChangedTriggerDelay 广告位状态变化后再次尝试延迟（默认 `2`）。
 */
data class Algo02RoutingTimingConfig(
    val retryTick: Int = 15,
    val firstRequestDelay: Int = 10,
    val cacheConsumedTriggerDelay: Int = 2,
    val networkCallbackTriggerDelay: Int = 2,
    val slotStateChangedTriggerDelay: Int = 2
)
