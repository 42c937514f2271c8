/*
 * Holds ordered ad unit names and a nested list of matrix values.
 */
package com.melteno.maxalgo_02.config

/**
 * 跳转调整矩阵配置。
 *
 * @property adUnitNames 广告位顺序。
 * @property values 矩阵数值。
 */
data class Algo02TransitionMatrixConfig(
    val adUnitNames: List<String> = emptyList(),
    val values: List<List<Double>> = emptyList()
) {
    /** 按行依次展开为一维数组。 */
    fun flattenedValues(): DoubleArray {
        val out = ArrayList<Double>()
        // Rows of any length are joined in order, so rows [1,2] and [3] give [1,2,3].
        for (row in values) out.addAll(row)
        return out.toDoubleArray()
    }
}
