/*
 * Posts tick through DGAdHandler with the delay and records when it did, so pause can subtract the
 * elapsed time; start cancels first, and pause and resume check their flags, so at most one tick
 * is posted.
 */
package com.melteno.strategy.inhouse.obf

import android.os.SystemClock
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog

/**
 * A timer on the main thread, one-shot or repeating; label names it in the log. pause keeps the
 * time left and resume waits only that long.
 */
class CacheTimer(
    private val callback: Runnable,
    private val delayMs: Long,
    private val repeat: Boolean,
    private val label: Any?
) {
    private var active = false
    private var paused = false
    private var remaining = 0L
    private var postedAt = 0L
    private val tick = Runnable {
        // Reposting before the callback lets a callback that cancels this timer also remove the
        // next tick, as CountCacheGroup does once its limit is reached.
        if (repeat) post(delayMs) else active = false
        DGAdLog.d("CacheTimer", "$label ${delayMs}ms")
        callback.run()
    }

    fun isActive() = active

    fun start() {
        cancel()
        active = true
        post(delayMs)
    }

    fun cancel() {
        active = false
        paused = false
        DGAdHandler.cancelRunnable(tick)
    }

    fun pause() {
        if (!active || paused) return
        paused = true
        DGAdHandler.cancelRunnable(tick)
        // Example: posted for 60000 ms and paused 20000 ms later leaves remaining at 40000, which
        // resume then posts.
        remaining = maxOf(0L, remaining - (SystemClock.uptimeMillis() - postedAt))
    }

    fun resume() {
        if (!active || !paused) return
        paused = false
        post(remaining)
    }

    private fun post(delay: Long) {
        remaining = delay
        postedAt = SystemClock.uptimeMillis()
        DGAdHandler.postInMain(tick, delay)
    }
}
