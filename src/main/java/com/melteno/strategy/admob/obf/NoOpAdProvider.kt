/*
 * Used for ad types AdMob does not support. load only logs and never calls back, so such a unit
 * stays in the slot's loadingUnitIds.
 */
package com.melteno.strategy.admob.obf

import com.melteno.googlead.common.utils.DGAdLog

/** AdMob 不支持的广告类型：不加载，也不展示。 */
object NoOpAdProvider : AdProvider {
    override fun load(unitId: String, listener: AdProvider.Listener) {
        DGAdLog.d("AdmobHelper", "不支持的广告类型，忽略加载 $unitId")
    }

    override fun show(ad: Any, listener: AdProvider.Listener) {}
}
