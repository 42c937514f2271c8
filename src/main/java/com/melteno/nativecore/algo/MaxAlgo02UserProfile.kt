/*
 * Updated user eCPM profile; all five fields are non-null, including logMean.
 */
package com.melteno.nativecore.algo

data class MaxAlgo02UserProfile(
    val mean: Double,
    val logMean: Double,
    val logVariance: Double,
    val logNormalMean: Double,
    val logStandardDeviation: Double,
)
