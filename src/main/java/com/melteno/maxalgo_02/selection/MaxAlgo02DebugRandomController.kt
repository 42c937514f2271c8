/*
 * Holds no fixed random values: apply always throws, clear does nothing, and current and snapshot
 * both return null.
 */
package com.melteno.maxalgo_02.selection

internal object MaxAlgo02DebugRandomController {

    data class FixedRandomValues(
        val requestProbabilityRandomValue: Double,
        val adUnitSelectionRandomValue: Double,
    )

    @JvmStatic
    fun apply(requestProbabilityRandomValue: Double, adUnitSelectionRandomValue: Double) {
        /**
         * The exception message limits fixed random values to Debug builds.
         */
        throw UnsupportedOperationException("MaxAlgo-02 固定随机数仅支持 Debug 构建")
    }

    @JvmStatic
    fun clear() = Unit

    @JvmStatic
    fun current(): FixedRandomValues? = null

    internal fun snapshot(): FixedRandomValues? = null
}
