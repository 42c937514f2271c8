/*
 * Records the ad of one type that is on screen. AdTypeSlot refuses a new show while it is set.
 */
package com.melteno.strategy.admob.obf

import com.melteno.googlead.common.model.DGAdInfo

/** 正在展示的广告；同一类型一次只展示一条。 */
class AdShowState {
    var showing: DGAdInfo? = null

    fun reset() {
        showing = null
    }
}
