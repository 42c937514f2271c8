package com.melteno.griffin.obf

import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdPlatform

/** 调试设置要求强制套用到下一条广告的档位、平台和价格；once 为 true 时只套用一次。 */
data class ForcedAdSpec(
    val grade: DGAdGrade,
    val platform: DGAdPlatform,
    val price: Double,
    val once: Boolean,
)
