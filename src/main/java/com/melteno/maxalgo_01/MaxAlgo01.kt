/*
 * Plugs a dynamic MAX algorithm into the ad framework by handing unit-id collection and unit-set
 * resolution to one AlgorithmHelper. The resolved unit set becomes a MaxPlacement01, which prices
 * through a PriceGradeStrategy built from the global config.
 */
package com.melteno.maxalgo_01

import android.app.Activity

import com.melteno.googlead.common.listener.DynamicMaxAlgorithm
import com.melteno.googlead.common.listener.DynamicMaxPlacement
import com.melteno.googlead.common.model.DGAdGlobalPriceGradeResolver
import com.melteno.googlead.common.model.DGAdType
import com.melteno.maxalgo_01.obf.AlgorithmHelper
import com.melteno.maxalgo_01.obf.MaxPlacement01
import com.melteno.maxalgo_01.obf.PriceGradeStrategy

import org.json.JSONObject

class MaxAlgo01 : DynamicMaxAlgorithm {
    /**
     * One helper instance serves both interface methods, so any state it keeps is shared between
     * them.
     */
    @JvmField
    val configResolver = AlgorithmHelper()

    override fun collectMaxUnitIds(
        adType: DGAdType,
        algorithmConfig: JSONObject,
        adTypeConfig: JSONObject,
        globalConfig: JSONObject,
        allMediation: List<*>,
    ): List<*> = configResolver.collectMaxUnitIds(adType, algorithmConfig)

    override fun createPlacement(
        activity: Activity,
        adType: DGAdType,
        algorithmConfig: JSONObject,
        adTypeConfig: JSONObject,
        globalConfig: JSONObject,
        allMediation: List<*>,
    ): DynamicMaxPlacement {
        // Only adType and algorithmConfig drive the unit set; globalConfig is used just for price
        // grading.
        val maxUnitSet = configResolver.resolveMaxUnitSet(adType, algorithmConfig)
        val priceGradeResolver = DGAdGlobalPriceGradeResolver(globalConfig)
        return MaxPlacement01(maxUnitSet, activity, PriceGradeStrategy(priceGradeResolver))
    }
}
