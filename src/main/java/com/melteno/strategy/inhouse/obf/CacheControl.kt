package com.melteno.strategy.inhouse.obf

import org.json.JSONObject

/**
 * Base of the bid and count controls: while enabled, onSchedule runs every "interval" ms (timer).
 * The requests a control queues are dropped if they are still queued after "interval" ms
 * (cleanupTimer).
 */
abstract class CacheControl(val placement: Placement, config: JSONObject) {
    var enabled = false
    var timer: CacheTimer? = null
    var cleanupTimer: CacheTimer? = null
    private val interval = config.optLong("interval", 60_000L)

    fun start() {
        enabled = true
        startSchedule()
    }

    fun stop() {
        enabled = false
        timer?.cancel()
        timer = null
        cleanupTimer?.cancel()
        cleanupTimer = null
    }

    /** Runs onSchedule now and then every interval. */
    fun startSchedule() {
        timer?.cancel()
        timer = CacheTimer(Runnable { onSchedule() }, interval, true, javaClass.simpleName)
        timer!!.start()
        onSchedule()
    }

    protected abstract fun onSchedule()

    protected fun cleanupLater(owner: Any) {
        cleanupTimer?.cancel()
        cleanupTimer = CacheTimer(Runnable {
            cleanupTimer = null
            val requestManager = placement.requestManager ?: return@Runnable
            requestManager.queue.filter { it.owner === owner }.forEach { requestManager.removeFromQueue(it) }
        }, interval, false, owner.javaClass.simpleName)
        cleanupTimer!!.start()
    }
}
