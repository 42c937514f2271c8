/*
 * Checks that the log filter's mode and selected entries survive a simulated process restart, that
 * in selected mode only matching tags print, and that restoreAll returns to printing everything
 * and persists that choice.
 */
package com.melteno.googlead.common

import org.robolectric.RuntimeEnvironment
import com.melteno.googlead.common.utils.DGAdLogFilter
import com.melteno.googlead.common.utils.DGAdLogFilter.Entry
import com.melteno.googlead.common.utils.DGAdLogFilter.Mode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DGAdLogFilterTest {
    /** What a new process sees: nothing in memory, only what was persisted. */
    private fun restart() {
        // restart clears private fields by reflection: with applicationContext null, restoreAll
        // changes memory only, and with initialized false, initialize reloads whatever was
        // persisted.
        fun set(name: String, value: Any?) =
            DGAdLogFilter::class.java.getDeclaredField(name).apply { isAccessible = true }.set(DGAdLogFilter, value)
        set("applicationContext", null)
        DGAdLogFilter.restoreAll() // in memory only: no context to persist to
        set("initialized", false)
        DGAdLogFilter.initialize(RuntimeEnvironment.getApplication())
    }

    @Test
    fun theSelectedModeSurvivesARestartAndFiltersByTitle() {
        restart()
        val selected = Entry("griffin", "GriffinTactic")
        // The entry whose first field is blank is not part of the restored set, while the valid
        // one is.
        DGAdLogFilter.update(Mode.SELECTED, setOf(selected, Entry(" ", "blank")))
        restart()
        val snapshot = DGAdLogFilter.snapshot()
        assertEquals(Mode.SELECTED, snapshot.mode)
        assertEquals(setOf(selected), snapshot.selectedEntries)
        // Printing is decided by the tag text, matched against the entry's second field
        // "GriffinTactic".
        assertTrue(DGAdLogFilter.shouldPrint("GriffinTactic"))
        assertFalse(DGAdLogFilter.shouldPrint("SomeOtherTag"))

        // This time the filter has a context, so ALL is persisted and is what the next restart
        // loads.
        DGAdLogFilter.restoreAll()
        restart()
        assertEquals(Mode.ALL, DGAdLogFilter.snapshot().mode)
        assertTrue(DGAdLogFilter.shouldPrint("SomeOtherTag"))
    }
}
