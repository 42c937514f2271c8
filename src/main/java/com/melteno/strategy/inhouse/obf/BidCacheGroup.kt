package com.melteno.strategy.inhouse.obf

import org.json.JSONObject

/**
 * FB 优质填充缓存控制: once a Facebook ad has left the cache (bidUpdating), the next tick has the
 * ScheduleGroup bid again at once instead of at its next round.
 */
class BidCacheGroup(placement: Placement, config: JSONObject) : CacheControl(placement, config) {
    val tag = placement.adType.toString() + " DGAdBidCacheGroup"
    var bidUpdating = false
    /** Set by InHouseHelper: true on pause, false on resume. */
    var paused = false

    override fun onSchedule() {
        val scheduleGroup = placement.scheduleGroup
        if (!bidUpdating || scheduleGroup == null) return
        bidUpdating = false
        scheduleGroup.schedule()
        cleanupLater(scheduleGroup)
    }
}
