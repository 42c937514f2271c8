/*
 * Wraps AdUnitPriceComparator as a Comparator so it can be passed to sortedWith; it adds no
 * ordering of its own.
 */
package com.melteno.maxalgo_02.obf

import com.melteno.maxalgo_02.config.Algo02AdUnitConfig

/**
 * 把 AdUnitPriceComparator 交给 sortedWith 使用。
 */
internal class ComparatorAdapter(
    private val comparator: AdUnitPriceComparator,
) : Comparator<Algo02AdUnitConfig> {
    override fun compare(first: Algo02AdUnitConfig, second: Algo02AdUnitConfig): Int =
        comparator.compare(first, second)
}
