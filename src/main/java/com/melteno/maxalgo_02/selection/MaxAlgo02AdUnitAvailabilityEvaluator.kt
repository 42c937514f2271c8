/*
 * Classifies one ad unit's availability from the config and a selection snapshot. It first
 * requires both the unit's config entry and its slot state. It then tests blockers in a fixed
 * priority order (policy block, in-flight request, active cooldown, a cached ad) and returns the
 * first that applies. Only when none apply does it check whether another unit holding a cached ad
 * shields this one.
 */
package com.melteno.maxalgo_02.selection

import com.melteno.maxalgo_02.config.MaxAlgo02Config
import com.melteno.maxalgo_02.runtime.MaxAlgo02AdUnitAvailability
import com.melteno.maxalgo_02.runtime.MaxAlgo02SelectionSnapshot

internal object MaxAlgo02AdUnitAvailabilityEvaluator {

    @JvmStatic
    fun evaluate(
        config: MaxAlgo02Config,
        adUnitName: String,
        snapshot: MaxAlgo02SelectionSnapshot,
    ): MaxAlgo02AdUnitAvailability {
        // Throws IllegalArgumentException for a name missing from config, and the state lookup
        // below does the same when the snapshot lacks the unit.
        val adUnitConfig = requireNotNull(
            config.adUnits.firstOrNull { candidate -> candidate.adUnitName == adUnitName },
        ) { "未知广告位: $adUnitName" }

        val state = requireNotNull(snapshot.slotStates[adUnitName]) {
            "广告位状态缺失: $adUnitName"
        }

        if (state.isPolicyBlocked) {
            return MaxAlgo02AdUnitAvailability.POLICY_BLOCKED
        }
        if (state.isRequestInFlight) {
            return MaxAlgo02AdUnitAvailability.REQUESTING
        }
        // The cooldown is over exactly at its deadline, because now equal to
        // cooldownUntilEpochMillis falls through.
        if (state.cooldownUntilEpochMillis != null && snapshot.nowEpochMillis < state.cooldownUntilEpochMillis) {
            return MaxAlgo02AdUnitAvailability.COOLDOWN
        }
        // A single cached ad is enough to mark the unit saturated.
        if (state.cachedEcpmValues.size >= 1) {
            return MaxAlgo02AdUnitAvailability.SATURATED
        }

        // A unit is shielded if any configured unit lists it in shieldedAdUnitNames and has a
        // cached ad. getValue throws if that unit has no snapshot state.
        val shieldedByOtherAd = config.adUnits.any { otherAd ->
            adUnitConfig.adUnitName in otherAd.shieldedAdUnitNames &&
                snapshot.slotStates.getValue(otherAd.adUnitName).cachedEcpmValues.isNotEmpty()
        }
        return if (shieldedByOtherAd) {
            MaxAlgo02AdUnitAvailability.SHIELDED
        } else {
            MaxAlgo02AdUnitAvailability.REQUESTABLE
        }
    }
}
