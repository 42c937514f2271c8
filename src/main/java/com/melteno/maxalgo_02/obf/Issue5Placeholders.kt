// TEMPORARY (issue 4 branch): compile-only placeholders so MaxHelper, which names MaxAlgo02, builds before
// issue 5 (Dynamic MAX) lands. Issue 5 replaces this file with the real MaxAlgo02Placement and PriceGradeHelper;
// delete it then.
package com.melteno.maxalgo_02.obf

import android.app.Activity

import com.melteno.googlead.common.listener.DynamicMaxPlacement
import com.melteno.googlead.common.model.DGAdGlobalPriceGradeResolver
import com.melteno.googlead.common.userprofile.UserProfileProvider
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.maxalgo_02.config.MaxAlgo02Config

internal class PriceGradeHelper(val resolver: DGAdGlobalPriceGradeResolver)

class MaxAlgo02Placement internal constructor(
    config: MaxAlgo02Config,
    activity: Activity,
    userProfile: UserProfileProvider,
    priceGrade: PriceGradeHelper,
) : DynamicMaxPlacement {
    init {
        DGAdLog.e("MaxAlgo02", "placeholder until issue 5: algo_02_density loads nothing")
    }

    override fun loadAd() {}
    override fun pause() {}
    override fun resume() {}
    override fun disableAd() {}
    override fun show(token: String, weight: Long?, mediation: String?) {}
    override fun hideBanner() {}
    override fun setBannerPosition(isTop: Boolean) {}
}
