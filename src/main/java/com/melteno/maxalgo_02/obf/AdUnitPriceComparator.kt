/*
 * Compares second against first, which puts higher floor eCPM first; equal floors compare as 0.
 */
package com.melteno.maxalgo_02.obf

import com.melteno.maxalgo_02.config.Algo02AdUnitConfig

/**
 * 按底价从高到低排序广告位：失败时概率沿矩阵流向更低的底价，最低底价的广告位排在最后。
 */
internal class AdUnitPriceComparator {
    fun compare(first: Algo02AdUnitConfig, second: Algo02AdUnitConfig): Int =
        second.floorEcpm.compareTo(first.floorEcpm)
}
