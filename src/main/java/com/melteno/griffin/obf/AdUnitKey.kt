package com.melteno.griffin.obf

import com.melteno.googlead.common.model.DGAdType

/** 一个广告位的统计键。 */
data class AdUnitKey(val adType: DGAdType, val unitId: String)
