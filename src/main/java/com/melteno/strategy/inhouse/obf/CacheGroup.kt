/*
 * Builds the controls from their config keys and starts or stops them as one; Placement.start
 * calls start and stop here.
 */
package com.melteno.strategy.inhouse.obf

import com.melteno.googlead.common.model.DGAdGrade
import org.json.JSONObject

/**
 * The placement's cache controls: one polling slot per configured grade, the bid control and the
 * count control.
 */
class CacheGroup(placement: Placement, config: JSONObject) {
    val adType = placement.adType
    val requestManager = placement.requestManager
    /**
     * Ordered as DGAdGrade.entries; a grade without an object under "slots" gets no slot.
     */
    val slots = DGAdGrade.entries.mapNotNull { grade ->
        config.optJSONObject("slots")?.optJSONObject(grade.name)?.let { Slot(placement, grade, it) }
    }
    /**
     * Null when the key is absent, and then start and stop skip it.
     */
    val bidCacheGroup = config.optJSONObject("bid_group")?.let { BidCacheGroup(placement, it) }
    val countCacheGroup = config.optJSONObject("count_group")?.let { CountCacheGroup(placement, it) }

    fun getSlot(grade: DGAdGrade) = slots.firstOrNull { it.grade == grade }

    fun start() {
        slots.forEach { it.start() }
        bidCacheGroup?.start()
        countCacheGroup?.start()
    }

    fun stop() {
        slots.forEach { it.stop() }
        bidCacheGroup?.stop()
        countCacheGroup?.stop()
    }
}
