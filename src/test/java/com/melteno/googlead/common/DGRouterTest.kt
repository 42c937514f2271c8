/*
 * Pins down DGRouter delivery: setValue reaches only observers already registered, postValue
 * values are also kept and replayed in order to observers added later, and postLatestValue keeps
 * only the newest value per data key. Each test uses its own router key, because the router's
 * state outlives a single test.
 */
package com.melteno.googlead.common

import android.app.Activity
import com.melteno.googlead.common.model.DGRouter
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DGRouterTest {
    @Test
    fun setValueReachesOnlyPresentObserversWhilePostValueIsReplayedToLateOnes() {
        val present = mutableListOf<Any?>()
        DGRouter.addObserver("router_test_set") { present.add(it) }
        // The observer added next does not receive "a", so setValue values are not kept for later
        // observers.
        DGRouter.setValue("router_test_set", "a")
        val late = mutableListOf<Any?>()
        DGRouter.addObserver("router_test_set") { late.add(it) }
        assertEquals(listOf<Any?>("a"), present)
        assertEquals(emptyList<Any?>(), late)

        val early = mutableListOf<Any?>()
        DGRouter.addObserver("router_test_post") { early.add(it) }
        // The early observer gets each value once as it is posted, and the replay to the late
        // observer keeps the order of posting.
        DGRouter.postValue("router_test_post", "x")
        DGRouter.postValue("router_test_post", "y")
        val replayed = mutableListOf<Any?>()
        DGRouter.addObserver("router_test_post") { replayed.add(it) }
        assertEquals(listOf<Any?>("x", "y"), replayed)
        // an observer present at each post gets each value once, on its own
        assertEquals(listOf<Any?>("x", "y"), early)
    }

    @Test
    fun latestValueKeepsOneValuePerDataKeyAndActivitiesAreDropped() {
        DGRouter.postLatestValue("router_test_latest", "k", 1)
        // The second value for data key "k" replaces the first, while "j" keeps its own entry, so
        // a new observer sees 2 and 3.
        DGRouter.postLatestValue("router_test_latest", "k", 2)
        DGRouter.postLatestValue("router_test_latest", "j", 3)
        // An Activity sent on this key does not reach the later observer.
        DGRouter.setValue("router_test_latest", Activity())
        val seen = mutableListOf<Any?>()
        DGRouter.addObserver("router_test_latest") { seen.add(it) }
        // Order is not checked, but the size of 2 rules out duplicates or the replaced value.
        assertEquals(setOf<Any?>(2, 3), seen.toSet())
        assertEquals(2, seen.size)
    }
}
