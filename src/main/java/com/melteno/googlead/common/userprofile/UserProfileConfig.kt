/*
 * Tuning values for one ad type, with defaults; the parser replaces a field only when its
 * configured value passes validation.
 */
package com.melteno.googlead.common.userprofile

private const val DEFAULT_EARLY_STAGE_STRATEGY = 120.0

internal data class UserProfileConfig(
    val earlyStageHistoryCountThreshold: Int = 15,
    val earlyStageStrategy: Double = DEFAULT_EARLY_STAGE_STRATEGY,
    val higherEcpmUpdateAlpha: Double = 0.25,
    val lowerEcpmUpdateAlpha: Double = 0.2,
    val alpha1: Double = 0.08,
)
