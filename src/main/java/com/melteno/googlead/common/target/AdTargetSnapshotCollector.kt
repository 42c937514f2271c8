/*
 * Wraps one shared AdTargetSnapshotSession behind synchronized calls. Until a Reader is
 * registered, the session has no reader, so capture returns null. Registering a different Reader
 * replaces the session and discards everything it had captured.
 */
package com.melteno.googlead.common.target

import com.melteno.googlead.common.model.AdTargetInfo

object AdTargetSnapshotCollector {

    interface Reader {
        fun collect(advertisement: Any): Map<String, String?>?

        fun creativeId(advertisement: Any): String?
    }

    private var reader: Reader? = null
    private var session = AdTargetSnapshotSession()

    @Synchronized
    fun registerReader(reader: Reader) {
        // Registering the same instance again keeps the current session and its entries.
        if (this.reader === reader) return
        this.reader = reader
        session = AdTargetSnapshotSession(reader = reader)
    }

    @Synchronized
    fun capture(advertisement: Any): AdTargetInfo? = session.capture(advertisement)

    @Synchronized
    fun snapshot(advertisement: Any): AdTargetInfo? = session.snapshot(advertisement)

    @Synchronized
    fun release(advertisement: Any) {
        session.release(advertisement)
    }
}
