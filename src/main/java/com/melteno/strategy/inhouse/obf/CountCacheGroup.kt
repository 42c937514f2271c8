package com.melteno.strategy.inhouse.obf

import org.json.JSONObject

/**
 * 高度重复缓存控制: keeps up to "limit" ads of the units in "ids" cached, the same unit more than
 * once. Each tick queues the next id from the top (index) down to the best id that has cache
 * (cursor). A fill or a removal (InHouseHelper) counts, and starts again from the top.
 */
class CountCacheGroup(placement: Placement, config: JSONObject) : CacheControl(placement, config) {
    val ids: List<String> = config.optJSONArray("ids")?.let { array -> List(array.length()) { array.getString(it) } }.orEmpty()
    val limit = config.optInt("limit", 1)
    var count = 0
    var index = 0
    var cursor = ids.size
    val requestManager = placement.requestManager!!

    override fun onSchedule() {
        if (count >= limit) {
            timer?.cancel()
            timer = null
            return
        }
        if (!requestManager.running || index > minOf(cursor, ids.size - 1)) return
        val id = ids[index++]
        val unit = placement.unitIds[id] ?: return
        if (requestManager.has(id)) return
        requestManager.add(QueueEntry(placement.newAdapter(unit), this))
        requestManager.launch()
        cleanupLater(this)
    }
}
