package com.melteno.strategy.inhouse.obf

import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import org.json.JSONObject

/**
 * Asks the bid requester ("bid_class") of each bidding unit for a bid: every "bid_interval" ms
 * (cacheTimer), and at once when scheduled (scheduleTask). A bid becomes a queued ad at the bid
 * price, loaded with the bid payload. A bid gets "bid_timeout" ms (timeoutTimers); a unit without a
 * bid is not asked again for "retry_delay" ms (retryTimers). Cached or busy units are skipped.
 */
class ScheduleGroup(private val placement: Placement) {
    var running = false
    var scheduleTask: Runnable? = null
    var timerId = -1
    var cacheTimer: CacheTimer? = null
    val retryTimers = HashMap<String, CacheTimer>()
    val timeoutTimers = HashMap<String, CacheTimer>()
    private val units = placement.unitIds.values.filter { it.has("bid_class") }
    private val interval = placement.options.optLong("bid_interval", 60_000L)
    private val bidTimeout = placement.options.optLong("bid_timeout", 10_000L)
    private val retryDelay = placement.options.optLong("retry_delay", 30_000L)

    fun has(unitId: String) = retryTimers.containsKey(unitId) || timeoutTimers.containsKey(unitId)

    fun start() {
        running = true
        launch()
    }

    fun stop() {
        running = false
        cancelLaunch()
    }

    /** Bids again on the main thread, without waiting for the next round. */
    fun schedule() {
        if (scheduleTask == null) {
            scheduleTask = Runnable { launch() }
            DGAdHandler.postInMain(scheduleTask!!)
        }
    }

    fun launch() {
        cancelLaunch()
        if (!running || placement.helper.paused || units.isEmpty()) return
        cacheTimer = CacheTimer(Runnable { launch() }, interval, false, "bid round")
        cacheTimer!!.start()
        for (unit in units) {
            if (!placement.isBusy(unit)) bid(unit)
        }
    }

    private fun cancelLaunch() {
        scheduleTask?.let { DGAdHandler.cancelRunnable(it) }
        scheduleTask = null
        cacheTimer?.cancel()
        cacheTimer = null
    }

    private fun bid(unit: JSONObject) {
        val unitId = unit.getString("id")
        val extras = placement.extrasOf(unit)
        val listener = object : AdLoadListener {
            override fun onAdLoaded(source: AdLoadListener, price: Double, payload: String) {
                if (!endBid(unitId) || !running) return
                extras["bid_payload"] = payload
                val requestManager = placement.requestManager ?: return
                requestManager.add(QueueEntry(AdAdapter(placement, unit, price, extras), this@ScheduleGroup))
                requestManager.launch()
            }

            override fun onAdLoadFailed(source: AdLoadListener, message: String) {
                if (!endBid(unitId)) return
                DGAdLog.d("DGAdScheduleGroup", "$unitId 无竞价: $message")
                retryTimers[unitId] = CacheTimer(Runnable { retryTimers.remove(unitId) }, retryDelay, false, unitId)
                retryTimers[unitId]!!.start()
            }
        }
        if (timerId == -1) timerId = TimerGroup.getInstance().add()
        timeoutTimers[unitId] = CacheTimer(Runnable { listener.onAdLoadFailed(listener, "timeout") }, bidTimeout, false, unitId)
        timeoutTimers[unitId]!!.start()
        val bidder = Class.forName(unit.getString("bid_class")).getDeclaredConstructor().newInstance() as BidAdapterBase
        bidder.loadBid(placement.activity, placement.adType, listener, extras)
    }

    /** Ends the unit's bid; false when it had already ended. */
    private fun endBid(unitId: String): Boolean {
        val timer = timeoutTimers.remove(unitId) ?: return false
        timer.cancel()
        if (timeoutTimers.isEmpty() && timerId != -1) {
            TimerGroup.getInstance().remove(timerId)
            timerId = -1
        }
        return true
    }
}
