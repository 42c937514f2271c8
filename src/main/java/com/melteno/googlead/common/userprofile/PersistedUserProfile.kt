/*
 * Stored statistics for one ad type: mean, optional log mean, log variance and fill count.
 */
package com.melteno.googlead.common.userprofile

internal data class PersistedUserProfile(
    val mean: Double,
    val logMean: Double?,
    val logVariance: Double,
    val historyFillCount: Long,
)
