/*
 * launch moves the queue's head into loading, posts its timeout and calls the adapter's load;
 * whichever of the load callback or the timeout reaches finish first ends the load, and the other
 * is ignored. finish caches a fill, or destroys a failure and blocks its unit, then arranges the
 * next launch.
 */
package com.melteno.strategy.inhouse.obf

import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.utils.DGAdHandler

/**
 * Loads the queued ads one at a time, highest price first. After a fill the next load waits on
 * cacheTimer, so that the fill's bookkeeping (InHouseHelper.onAdFilled) first drops the cheaper
 * queued entries; after a failure it waits "request_delay" ms (launchRunnable) unless "immediate".
 * A load gets "load_timeout" ms (timeoutRunnable). A unit that failed is not queued again for
 * "retry_delay" ms (retryTimers), one that timed out for "timeout_delay" ms (timeoutTimers).
 */
class RequestManager(private val placement: Placement) {
    var running = false
    val immediate = placement.options.optBoolean("immediate", false)
    val delay = placement.options.optLong("request_delay", 0L)
    private val loadTimeout = placement.options.optLong("load_timeout", 30_000L)
    private val retryDelay = placement.options.optLong("retry_delay", 30_000L)
    private val timeoutDelay = placement.options.optLong("timeout_delay", 60_000L)
    var launchRunnable: Runnable? = null
    var timeoutRunnable: Runnable? = null
    var timerId = -1
    var cacheTimer: CacheTimer? = null
    val retryTimers = HashMap<String, CacheTimer>()
    val timeoutTimers = HashMap<String, CacheTimer>()
    val queue = ArrayList<QueueEntry>()
    private var loading: QueueEntry? = null

    fun add(entry: QueueEntry) {
        // Inserted before the first cheaper entry, so equal prices keep arrival order: adding 4 to
        // [5, 3, 3] gives [5, 4, 3, 3], and adding 3 appends it.
        val i = queue.indexOfFirst { it.adapter.getPrice() < entry.adapter.getPrice() }
        queue.add(if (i < 0) queue.size else i, entry)
    }

    fun removeFromQueue(entry: QueueEntry) {
        queue.remove(entry)
    }

    /**
     * True while the unit loads, waits in the queue or is blocked after a failure or timeout;
     * Placement.isBusy and CountCacheGroup check it before queuing a unit.
     */
    fun has(unitId: String) = loading?.adapter?.unitId == unitId || queue.any { it.adapter.unitId == unitId } ||
        retryTimers.containsKey(unitId) || timeoutTimers.containsKey(unitId)

    fun launch() {
        // Dropping any deferred launch first keeps launchRunnable or cacheTimer from starting a
        // second launch after this one.
        cancelLaunch()
        if (!running || placement.helper.paused) return
        val current = loading
        if (current != null) {
            // Resumed while a load is out: its timeout was dropped by pause.
            if (timeoutRunnable == null) armTimeout(current)
            return
        }
        val entry = queue.removeFirstOrNull() ?: return
        loading = entry
        timerId = TimerGroup.getInstance().add()
        armTimeout(entry)
        DGAdHandler.adManagerListener.onAdStartLoad(placement.adType, DGAdMedian.InHouse.name)
        entry.adapter.load(placement.activity) { filled, error -> finish(entry, filled, error) }
    }

    fun stop() {
        running = false
        cancelLaunch()
        // endLoad clears loading, so a late callback from the destroyed adapter fails finish's
        // check.
        loading?.adapter?.destroy()
        endLoad()
        queue.clear()
    }

    private fun cancelLaunch() {
        launchRunnable?.let { DGAdHandler.cancelRunnable(it) }
        launchRunnable = null
        cacheTimer?.cancel()
        cacheTimer = null
    }

    private fun endLoad() {
        loading = null
        timeoutRunnable?.let { DGAdHandler.cancelRunnable(it) }
        timeoutRunnable = null
        if (timerId != -1) {
            TimerGroup.getInstance().remove(timerId)
            timerId = -1
        }
    }

    private fun armTimeout(entry: QueueEntry) {
        // Reports TIMEOUT through finish; if the adapter already answered, loading no longer
        // matches and this does nothing.
        val runnable = Runnable { finish(entry, false, AdErrorCode.TIMEOUT.name) }
        timeoutRunnable = runnable
        DGAdHandler.postInMain(runnable, loadTimeout)
    }

    private fun finish(entry: QueueEntry, filled: Boolean, error: String) {
        if (loading !== entry) return
        endLoad()
        val adapter = entry.adapter
        if (filled) {
            AdCache.getInstance().add(adapter)
            DGAdHandler.adManagerListener.onAdLoaded(adapter.getAdInfo())
            // Even a 0 ms delay goes through the main-thread queue, so the next launch comes after
            // the code now running.
            cacheTimer = CacheTimer(LaunchRunnable(this), if (immediate) 0L else delay, false, "next load")
            cacheTimer!!.start()
            return
        }
        DGAdHandler.adManagerListener.onAdLoadFailed(adapter.unitId, error)
        adapter.destroy()
        // Told apart by the error string alone, so an adapter reporting "TIMEOUT" is blocked for
        // timeout_delay as well.
        val timedOut = error == AdErrorCode.TIMEOUT.name
        val timers = if (timedOut) timeoutTimers else retryTimers
        val unitId = adapter.unitId
        // Each timer removes its own key when it fires: with retry_delay 30000, has() stays true
        // for the unit for 30 s.
        timers[unitId] = CacheTimer(Runnable { timers.remove(unitId) }, if (timedOut) timeoutDelay else retryDelay, false, unitId)
        timers[unitId]!!.start()
        // With no wait, the next entry starts at once, inside this call.
        if (immediate || delay <= 0) {
            launch()
        } else {
            launchRunnable = LaunchRunnable(this)
            DGAdHandler.postInMain(launchRunnable!!, delay)
        }
    }
}
