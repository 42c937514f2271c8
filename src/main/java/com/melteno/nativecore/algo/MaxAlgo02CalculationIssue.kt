/*
 * Describes one failed calculation: which algorithm, which error code, and detail text.
 */
package com.melteno.nativecore.algo

data class MaxAlgo02CalculationIssue(
    val algorithm: MaxAlgo02Algorithm,
    val code: MaxAlgo02ErrorCode,
    val detail: String,
)
