package com.melteno.maxalgo_02.config

/**
 * 请求概率配置。
 *
 * @property lambda1 请求概率常数 `λ1`（默认 `4.0`）。
 * @property beta1 请求概率基数 `β1`（默认 `2.0`）。
 */
data class Algo02RequestProbabilityConfig(
    val lambda1: Double = 4.0,
    val beta1: Double = 2.0
)
