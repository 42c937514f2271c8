package com.melteno.nativecore.userprofile

import kotlin.math.ln
import kotlin.math.sqrt

/**
 * 用户画像计算结果。
 *
 * @property mean 平均值。
 * @property logMean 对数域均值，未定义时为 `null`。
 * @property logVariance 对数域方差。
 */
data class UserProfile(
    val mean: Double,
    val logMean: Double?,
    val logVariance: Double
) {

    /**
     * 对数域标准差，负方差按 0 处理。
     */
    val logStandardDeviation: Double
        get() = sqrt(logVariance.coerceAtLeast(0.0))

    /**
     * 由均值与对数域方差换算得到的对数正态分布参数 μ。
     */
    val logNormalMean: Double
        get() = ln(mean) - logVariance.coerceAtLeast(0.0) / 2.0

}
