/*
 * A single-method interface, so callers can register a lambda as a provider.
 */
package com.melteno.googlead.common.model

fun interface DGAdCachePoolSnapshotProvider {
    fun snapshot(adType: DGAdType): List<DGAdInfo>
}
