package com.melteno.strategy.inhouse.obf

import android.os.SystemClock
import com.melteno.googlead.common.utils.DGAdLog

/**
 * Ids of the InHouse groups that have loads or bids out. startTime is when the first of them began;
 * when the last one ends, the time they took is logged and startTime goes back to 0.
 */
class TimerGroup private constructor() {
    val timerIds = ArrayList<Int>()
    var startTime = 0L
    private var nextId = 0

    fun add(): Int {
        if (timerIds.isEmpty()) {
            startTime = SystemClock.elapsedRealtime()
        }
        val id = nextId++
        timerIds.add(id)
        return id
    }

    fun remove(id: Int) {
        if (timerIds.remove(id) && timerIds.isEmpty()) {
            DGAdLog.d("DGAdTimerGroup", "InHouse 请求耗时 " + (SystemClock.elapsedRealtime() - startTime) + "ms")
            startTime = 0L
        }
    }

    companion object {
        private val instance = TimerGroup()

        fun getInstance() = instance
    }
}
