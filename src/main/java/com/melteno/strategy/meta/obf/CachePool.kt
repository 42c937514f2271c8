package com.melteno.strategy.meta.obf

import com.melteno.googlead.common.model.DGAdCachePoolSnapshots
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdType

/**
 * 统一缓存（AdCacheManager 注册的快照）的只读视图。
 */
internal class CachePool(private val snapshots: DGAdCachePoolSnapshots) {
    /** 其他聚合已缓存的同类型广告中的最高 eCPM；没有（或无快照）时为 null。 */
    fun highestOtherEcpm(adType: DGAdType): Double? =
        snapshots.snapshot(adType)
            .filter { it.adMedian != DGAdMedian.Facebook }
            .mapNotNull { it.ecpm }
            .maxOrNull()
}
