package com.melteno.strategy.inhouse.obf

import com.melteno.googlead.common.model.DGAdGrade
import org.json.JSONObject

/**
 * Polls the waterfall units of one grade: queues those that are not cached or busy, unless locked,
 * then waits "delay" ms (scheduleTimer) for the next poll. The first poll waits "start" ms (timer).
 */
class Slot(private val placement: Placement, val grade: DGAdGrade, config: JSONObject) {
    var active = false
    var locked = false
    val delay = config.optInt("delay", 60_000)
    private val startDelay = config.optLong("start", 0L)
    var timer: CacheTimer? = null
    var scheduleTimer: CacheTimer? = null
    private val units = placement.unitIds.values.filter { it.optString("grade") == grade.name && !it.has("bid_class") }

    fun start() {
        active = true
        timer = CacheTimer(Runnable { timer = null; poll() }, startDelay, false, grade)
        timer!!.start()
    }

    fun stop() {
        active = false
        timer?.cancel()
        timer = null
        scheduleTimer?.cancel()
        scheduleTimer = null
    }

    fun poll() {
        val requestManager = placement.requestManager
        if (!active || requestManager == null) return
        if (!locked) {
            for (unit in units) {
                if (!placement.isBusy(unit)) requestManager.add(QueueEntry(placement.newAdapter(unit), this))
            }
            requestManager.launch()
        }
        scheduleTimer = CacheTimer(ScheduleCallback(this), delay.toLong(), false, grade)
        scheduleTimer!!.start()
    }
}
