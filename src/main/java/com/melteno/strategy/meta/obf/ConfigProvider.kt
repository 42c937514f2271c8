package com.melteno.strategy.meta.obf

import kotlin.math.max

/**
 * 由配置得出的竞价规则。
 */
internal class ConfigProvider(private val config: ConfigParser.Config) {
    /**
     * 竞价底价：配置的 imp 底价与统一缓存中其他聚合最高 eCPM 取大者，
     * 出价低于它的 Meta 广告不会排在已缓存广告之前，不加载。
     */
    fun bidFloor(poolHighestEcpm: Double?): Double = max(config.impFloor, poolHighestEcpm ?: 0.0)
}
