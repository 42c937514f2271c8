/*
 * Immutable per-ad-unit runtime record holding the failure count, an optional cooldown deadline,
 * the cached ads, and the in-flight and policy-block flags.
 */
package com.melteno.maxalgo_02.runtime

internal data class MaxAlgo02SlotRuntimeState(
    val adUnitName: String,
    val failCount: Int = 0,
    val cooldownUntilEpochMillis: Long? = null,
    val cachedAds: List<MaxAlgo02CachedAdState> = emptyList(),
    val isRequestInFlight: Boolean = false,
    val isPolicyBlocked: Boolean = false,
) {
    /**
     * Maps each cached ad to its eCPM, keeping cachedAds order, so the list is empty when nothing
     * is cached.
     */
    val cachedEcpmValues: List<Double>
        get() = cachedAds.map { cachedAd -> cachedAd.ecpm }
}
