/*
 * Passes a Meta bid's ad type and eCPM straight to the global price grade resolver and returns its
 * grade unchanged.
 */
package com.melteno.strategy.meta.obf

import com.melteno.googlead.common.model.DGAdGlobalPriceGradeResolver
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdType

/**
 * 按 globalConfig 的全局价格档位给 Meta 出价定档。
 */
internal class GradeResolverAdapter(private val resolver: DGAdGlobalPriceGradeResolver) {
    fun resolve(adType: DGAdType, ecpm: Double): DGAdGrade = resolver.resolve(adType, ecpm)
}
