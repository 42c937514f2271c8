package com.melteno.strategy.inhouse.obf

/**
 * A slot's scheduleTimer is due: the slot polls.
 */
class ScheduleCallback(private val slot: Slot) : Runnable {
    override fun run() {
        slot.scheduleTimer = null
        slot.poll()
    }
}
