package com.melteno.maxalgo_02.config

/**
 * 失败概率修正配置。
 *
 * @property minProbe 跳转失败概率下限（默认 `0.05`）。
 * @property transitionMatrix 跳转调整矩阵配置。
 */
data class Algo02FailureAdjustmentConfig(
    val minProbe: Double = 0.05,
    val transitionMatrix: Algo02TransitionMatrixConfig = Algo02TransitionMatrixConfig()
)
