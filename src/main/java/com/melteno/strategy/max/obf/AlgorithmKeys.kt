package com.melteno.strategy.max.obf

/**
 * DynamicMax 支持的算法名（配置 algorithms）。
 */
object AlgorithmKeys {
    val keys = setOf("algo_01_density", "algo_02_density")
}
