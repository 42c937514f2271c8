// TEMPORARY (issue 4 branch): compile-only placeholders so MaxHelper, which names MaxAlgo01, builds before
// issue 5 (Dynamic MAX) lands. Issue 5 replaces this file with the real AlgorithmHelper, MaxPlacement01 and
// PriceGradeStrategy; delete it then.
package com.melteno.maxalgo_01.obf

import android.app.Activity

import com.melteno.googlead.common.listener.DynamicMaxPlacement
import com.melteno.googlead.common.model.DGAdGlobalPriceGradeResolver
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog

import org.json.JSONObject

class AlgorithmHelper {
    fun collectMaxUnitIds(adType: DGAdType, algorithmConfig: JSONObject): List<String> = emptyList()

    fun resolveMaxUnitSet(adType: DGAdType, algorithmConfig: JSONObject): List<String> = emptyList()
}

internal class PriceGradeStrategy(val resolver: DGAdGlobalPriceGradeResolver)

internal class MaxPlacement01(
    maxUnitSet: List<String>,
    activity: Activity,
    strategy: PriceGradeStrategy,
) : DynamicMaxPlacement {
    init {
        DGAdLog.e("MaxAlgo01", "placeholder until issue 5: algo_01_density loads nothing")
    }

    override fun loadAd() {}
    override fun pause() {}
    override fun resume() {}
    override fun disableAd() {}
    override fun show(token: String, weight: Long?, mediation: String?) {}
    override fun hideBanner() {}
    override fun setBannerPosition(isTop: Boolean) {}
}
