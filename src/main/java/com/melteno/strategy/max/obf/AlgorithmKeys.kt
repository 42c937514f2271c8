package com.melteno.strategy.max.obf

import com.melteno.googlead.common.listener.DynamicMaxAlgorithm
import com.melteno.maxalgo_01.MaxAlgo01
import com.melteno.maxalgo_02.MaxAlgo02

/**
 * DynamicMax 支持的算法名（配置 algorithms）。
 */
object AlgorithmKeys {
    val keys = setOf("algo_01_density", "algo_02_density")

    // Only these two names yield an algorithm; any other name gives null.
    fun create(algorithm: String): DynamicMaxAlgorithm? = when (algorithm) {
        "algo_01_density" -> MaxAlgo01()
        "algo_02_density" -> MaxAlgo02()
        else -> null
    }
}
