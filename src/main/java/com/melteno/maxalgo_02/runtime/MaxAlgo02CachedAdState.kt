/*
 * An ad held in cache, with its ID and eCPM.
 */
package com.melteno.maxalgo_02.runtime

data class MaxAlgo02CachedAdState(
    val cacheId: String,
    val ecpm: Double,
)
