package com.melteno.griffin.obf

import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType

/**
 * 一次请求与缓存统计上报的内容。
 */
class AdRequestParams(
    val adType: DGAdType,
    val changedAd: DGAdInfo?,
    val cacheAdList: List<DGAdInfo>,
    val requestInfo: List<Map<String, Any?>>,
    val queueInfo: List<Map<String, Any?>>,
    val fillCount: Int,
)
