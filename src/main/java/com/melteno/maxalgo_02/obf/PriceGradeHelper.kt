/*
 * Delegates to a DGAdGlobalPriceGradeResolver, so callers turn an ad type and an eCPM into a price
 * grade with one resolve call.
 */
package com.melteno.maxalgo_02.obf

import com.melteno.googlead.common.model.DGAdGlobalPriceGradeResolver
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdType

/**
 * 按全局配置的价格档位给加载成功的广告定级。
 */
internal class PriceGradeHelper(private val resolver: DGAdGlobalPriceGradeResolver) {
    fun resolve(adType: DGAdType, ecpm: Double): DGAdGrade = resolver.resolve(adType, ecpm)
}
