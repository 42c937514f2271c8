package com.melteno.maxalgo_02.config

/**
 * 广告位综合权重配置。
 *
 * @property omega CD 势能衰减常数 `ω`（默认 `0.1`）。
 * @property alpha2 成功率势能增益常数 `α2`（默认 `2.5`）。
 * @property lambda2 CD 势能追赶常数 `λ2`（默认 `1.0`）。
 * @property beta2 CD 势能基数 `β2`（默认 `2.0`）。
 */
data class Algo02SlotWeightConfig(
    val omega: Double = 0.1,
    val alpha2: Double = 2.5,
    val lambda2: Double = 1.0,
    val beta2: Double = 2.0
)
