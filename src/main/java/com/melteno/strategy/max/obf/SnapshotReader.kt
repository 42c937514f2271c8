/*
 * Reads ads for the target snapshot collector: a MaxAd is read through MaxTargetReader and gives
 * its creativeId, while any other object gets null from both methods.
 */
package com.melteno.strategy.max.obf

import com.applovin.mediation.MaxAd
import com.melteno.applovinadapter.MaxTargetReader
import com.melteno.googlead.common.target.AdTargetSnapshotCollector

/**
 * 广告素材采集的读取方：MAX 广告交给 MaxTargetReader，其他对象不读。
 */
object SnapshotReader : AdTargetSnapshotCollector.Reader {
    override fun collect(advertisement: Any): Map<String, String?>? = (advertisement as? MaxAd)?.let(MaxTargetReader::collect)

    override fun creativeId(advertisement: Any): String? = (advertisement as? MaxAd)?.creativeId
}
