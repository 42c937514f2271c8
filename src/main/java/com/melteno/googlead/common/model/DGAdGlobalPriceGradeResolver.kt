/*
 * Turns an eCPM into a High, Middle or Low grade for each ad type, using thresholds read once from
 * an optional global JSON config when the resolver is built. For rewarded video and interstitial,
 * each threshold is a floor times a percentage. Any missing or non-finite config value falls back
 * to its default. Other ad types resolve to Unknown.
 */
package com.melteno.googlead.common.model

import org.json.JSONObject
import kotlin.math.max

internal class DGAdGlobalPriceGradeResolver(
    globalConfig: JSONObject?,
) {
    private val thresholdsByType: Map<DGAdType, GradeThresholds> = mapOf(
        DGAdType.RewardedVideo to parseThresholds(
            typeConfig = globalConfig?.optJSONObject(KEY_REWARDED_VIDEO),
            defaultHighFloor = DEFAULT_RV_HIGH_FLOOR,
            defaultMiddleFloor = DEFAULT_RV_MIDDLE_FLOOR,
        ),
        DGAdType.Interstitial to parseThresholds(
            typeConfig = globalConfig?.optJSONObject(KEY_FULLSCREEN),
            defaultHighFloor = DEFAULT_FS_HIGH_FLOOR,
            defaultMiddleFloor = DEFAULT_FS_MIDDLE_FLOOR,
        ),
    )

    fun resolve(adType: DGAdType, ecpm: Double): DGAdGrade {
        // Types other than RewardedVideo and Interstitial have no entry, so they grade Unknown
        // before the eCPM is checked at all.
        val thresholds = thresholdsByType[adType] ?: return DGAdGrade.Unknown
        // A non-finite eCPM grades Low, even positive infinity.
        if (ecpm.isInfinite() || ecpm.isNaN()) return DGAdGrade.Low
        return when {
            // With the defaults, interstitial High starts at 29.97 × 1.3 ≈ 38.961 and Middle at
            // 15.72. So an eCPM of 20 grades Middle, 40 grades High and 10 grades Low. Rewarded
            // video uses 48.321 and 21.83.
            isAtLeast(ecpm, thresholds.high) -> DGAdGrade.High
            isAtLeast(ecpm, thresholds.middle) -> DGAdGrade.Middle
            else -> DGAdGrade.Low
        }
    }

    private fun parseThresholds(
        typeConfig: JSONObject?,
        defaultHighFloor: Double,
        defaultMiddleFloor: Double,
    ): GradeThresholds {
        // The middle1 key feeds the high floor, and middle2 feeds the middle floor.
        val highFloor = typeConfig.optFiniteDouble(KEY_MIDDLE_1, defaultHighFloor)
        val middleFloor = typeConfig.optFiniteDouble(KEY_MIDDLE_2, defaultMiddleFloor)
        val highPct = typeConfig.optFiniteDouble(KEY_BID_PCT_HIGH, DEFAULT_HIGH_PERCENT)
        val middlePct = typeConfig.optFiniteDouble(KEY_BID_PCT_MIDDLE, DEFAULT_MIDDLE_PERCENT)
        // Two finite factors can still overflow, for example 1e200 × 1e200. In that case the
        // product of the defaults is used instead.
        return GradeThresholds(
            high = finiteProductOrDefault(
                left = highFloor,
                right = highPct,
                fallback = defaultHighFloor * DEFAULT_HIGH_PERCENT,
            ),
            middle = finiteProductOrDefault(
                left = middleFloor,
                right = middlePct,
                fallback = defaultMiddleFloor * DEFAULT_MIDDLE_PERCENT,
            ),
        )
    }

    private fun finiteProductOrDefault(
        left: Double,
        right: Double,
        fallback: Double,
    ): Double = (left * right).takeUnless { it.isInfinite() || it.isNaN() } ?: fallback

    /**
     * A null config object gives the fallback, and so does a non-finite value; optDouble also
     * returns the fallback when the key is missing or is not a number.
     */
    private fun JSONObject?.optFiniteDouble(key: String, fallback: Double): Double =
        this?.optDouble(key, fallback)
            ?.takeUnless { it.isInfinite() || it.isNaN() }
            ?: fallback

    // Treats values within one ulp below the threshold as reaching it.
    private fun isAtLeast(value: Double, threshold: Double): Boolean {
        // A non-finite threshold can never be reached.
        if (threshold.isInfinite() || threshold.isNaN()) return false
        // The tolerance is the larger of the two ulps, so rounding in a product such as 29.97 ×
        // 1.3 cannot push an equal eCPM below its grade.
        return value >= threshold ||
            threshold - value <= max(Math.ulp(value), Math.ulp(threshold))
    }

    private data class GradeThresholds(
        val high: Double,
        val middle: Double,
    )

    private companion object {
        const val DEFAULT_FS_HIGH_FLOOR = 29.97
        const val DEFAULT_FS_MIDDLE_FLOOR = 15.72
        const val DEFAULT_HIGH_PERCENT = 1.3
        const val DEFAULT_MIDDLE_PERCENT = 1.0
        const val DEFAULT_RV_HIGH_FLOOR = 37.17
        const val DEFAULT_RV_MIDDLE_FLOOR = 21.83
        const val KEY_BID_PCT_HIGH = "bid_pct_high"
        const val KEY_BID_PCT_MIDDLE = "bid_pct_middle"
        const val KEY_FULLSCREEN = "fullscreen"
        const val KEY_MIDDLE_1 = "middle1"
        const val KEY_MIDDLE_2 = "middle2"
        const val KEY_REWARDED_VIDEO = "rewardVideo"
    }
}
