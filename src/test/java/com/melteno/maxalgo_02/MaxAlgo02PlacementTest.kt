/*
 * Tests MaxAlgo02Placement directly and through MaxHelper, reading its choices from DGAdEvent
 * values posted on the "ad_event_router" router. The first test builds the placement with a
 * scripted random source and the looper-driven uptime clock. It then follows one timeline: h1
 * fails, cools down, becomes requestable and fails again, weight shifts to l1, l1 fills, and a
 * saturated cache makes a later round miss on probability. Showing then consumes l1's cached ad.
 * The second test checks that MaxHelper sends an algo_02_density rewarded config through the same
 * placement.
 */
package com.melteno.maxalgo_02

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.listener.RouterListener
import com.melteno.googlead.common.model.DGAdEvent
import com.melteno.googlead.common.model.DGAdGlobalPriceGradeResolver
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.userprofile.UserProfileProvider
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.userprofile.UserProfileSnapshot
import com.melteno.maxalgo_02.config.MaxAlgo02ConfigParser
import com.melteno.maxalgo_02.obf.MaxAlgo02Placement
import com.melteno.maxalgo_02.obf.PriceGradeHelper
import com.melteno.nativecore.userprofile.UserProfile
import com.melteno.strategy.max.MaxHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import kotlin.math.pow

@RunWith(RobolectricTestRunner::class)
class MaxAlgo02PlacementTest {
    private val events = mutableListOf<DGAdEvent>()
    /**
     * Anything on the router that is not a DGAdEvent is ignored.
     */
    private val router = RouterListener { (it as? DGAdEvent)?.let(events::add) }

    // A cold-start user: mean eCPM 120.
    private val profile = object : UserProfileProvider {
        // Every call returns the same snapshot, so mean 120 stays fixed for all the weight and
        // probability math below even after l1 fills.
        override fun getSnapshot(adType: DGAdType) = UserProfileSnapshot(UserProfile(120.0, null, 0.0625), 0L)
    }

    // h1 (floor 50) never fills; l1 (floor 10) fills at 10 eCPM. A failing h1 passes its weight on to l1.
    private val config = MaxAlgo02ConfigParser().parseAdTypeConfig(
        DGAdType.RewardedVideo,
        JSONObject(
            """{"ad_units": [
                  {"ad_unit_id": "h1_nofill", "ad_unit_name": "h1", "floor_ecpm": 50, "cd_group_seconds": [5]},
                  {"ad_unit_id": "l1@0.01", "ad_unit_name": "l1", "floor_ecpm": 10}],
                "failure_adjustment": {"min_probe": 0.05,
                  "transition_matrix": {"ad_unit_names": ["h1", "l1"], "values": [[0, 1], [0, 0]]}},
                "routing_timing_seconds": {"retry_tick": 60, "first_request_delay": 1}}""",
        ),
    )

    init {
        // Observes the shared router for the lifetime of this instance; tearDown detaches it so
        // events from other tests are not collected.
        DGRouter.addObserver("ad_event_router", router)
    }

    @After
    fun tearDown() {
        DGRouter.removeObserver(router)
    }

    /**
     * Advances the looper clock, running every delayed task that comes due: routing ticks,
     * cooldown ends and network callbacks.
     */
    private fun runFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Joins operation, unit name and unit state with colons, dropping any that are absent. For
     * example, "request_selected:h1:REQUESTABLE", or just "probability_miss" when no unit is
     * involved.
     */
    private fun ops(event: String) = events.filter { it.eventName == event }.map { e ->
        listOfNotNull(e.properties["operation"], e.properties["ad_unit_name"], e.properties["ad_unit_state"]).joinToString(":")
    }

    private fun decisions() = ops("max_algo_02_request_decision_track")

    @Test
    fun choosesCoolsDownRecoversAndMovesWeightDownAfterFailures() {
        // Random draws in pairs: (request draw, unit draw).
        val draws = ArrayDeque(listOf(0.0, 0.5, 0.0, 0.5, 0.0, 0.5, 0.0, 0.5, 0.9))
        // Each draw pops the deque: a routing round that reaches unit choice takes two values, and
        // a probability miss takes one. The rounds at 1, 3, 61 and 63 s use four pairs, and the
        // miss at 65 s uses the final 0.9; one more draw would throw NoSuchElementException.
        val placement = MaxAlgo02Placement(
            config, Robolectric.buildActivity(Activity::class.java).setup().get(), profile,
            PriceGradeHelper(DGAdGlobalPriceGradeResolver(null)), { draws.removeFirst() }, SystemClock::uptimeMillis,
        )
        placement.loadAd()
        // first_request_delay is 1 s, so the first routing round runs inside this second.
        runFor(1)
        // Empty cache: Pq = 1; base weights ~ (floor/120)^2.5 give h1 ~98%, so 0.5 picks h1. It fails: 5 s cooldown.
        assertEquals(listOf("request_selected:h1:REQUESTABLE"), decisions())
        // Only request_* operations are kept; other cache-track operations in the same stream are
        // ignored.
        assertEquals(listOf("request_start:h1", "request_fail:h1"), ops("max_algo_02_request_cache_track").filter { it.startsWith("request") })

        runFor(2) // the network-callback retry: h1 (still ~67% after one failure) is cooling down
        // The draw still lands on h1, but at 3 s its 5 s cooldown from cd_group_seconds, which
        // started at the failure at 1 s, has not ended.
        assertEquals("ad_unit_unavailable:h1:COOLDOWN", decisions().last())

        runFor(58) // the retry tick after the cooldown: h1 is requestable again and fails a second time
        assertEquals("request_selected:h1:REQUESTABLE", decisions().last())
        // The second failure raises h1's failCount in the store to 2; the cooldown visit at 3 s
        // did not count.
        assertEquals(2, placement.store.snapshot().slotStates.getValue("h1").failCount)

        runFor(2) // two failures leave h1 ~36%: 0.5 now picks l1, which fills
        assertEquals("request_selected:l1:REQUESTABLE", decisions().last())
        // The placement reports each cached fill as a cache_added event that carries the DGAdInfo
        // under changed_ad.
        val added = events.last { it.properties["operation"] == "cache_added" }.properties["changed_ad"] as DGAdInfo
        assertEquals(DGAdMedian.Max, added.adMedian)
        assertEquals(10.0, added.ecpm!!, 1e-9)
        assertEquals(DGAdGrade.Low, added.adGrade)
        // These extras mark the ad as coming from algorithm 02 and name its unit; the MaxHelper
        // test below reads the same key through the generic listener.
        assertEquals(true, added.responseExtras!!.getBoolean("dg_max_algo_02"))
        assertEquals("l1", added.responseExtras!!.getString("dg_algo02_ad_unit_name"))

        runFor(2) // a 10 eCPM cache lowers Pq to 2^(-4 * 10 / 120); the draw 0.9 misses
        assertEquals("probability_miss", decisions().last())
        // 2^(-1/3) ≈ 0.794 is below the 0.9 draw, hence the miss; the probability is read from the
        // last event, which is this miss.
        assertEquals(2.0.pow(-1.0 / 3), events.last().properties["request_probability"] as Double, 1e-9)
        // At 65 s, h1 is still in the cooldown from its failure at 61 s, which ends at 66 s, and
        // l1 holds its one cached ad.
        assertEquals(
            listOf("h1" to "COOLDOWN", "l1" to "SATURATED"),
            (events.last { it.properties["operation"] == "slot_state_snapshot" }.properties["slot_states"] as List<*>)
                .map { (it as Map<*, *>).let { s -> s["ad_unit_name"] to s["ad_unit_state"] } },
        )

        // Showing consumes l1's cache.
        placement.show("tok", null, added.transactionId)
        // Runs the show callbacks that are due without moving the clock, so no new routing round
        // starts.
        shadowOf(Looper.getMainLooper()).idle()
        // The pending consume is recorded before the display succeeds.
        assertEquals(listOf("cache_consume_pending:l1", "display_success:l1"), ops("max_algo_02_request_cache_track").takeLast(2))
        assertEquals("tok", added.token)
        // After the show, l1's cached list in the store is empty.
        assertTrue(placement.store.snapshot().slotStates.getValue("l1").cachedAds.isEmpty())
        placement.disableAd()
    }

    @Test
    fun maxHelperRoutesTheDynamicMaxTypeThroughAlgorithm02() {
        val shown = mutableListOf<String>()
        val listener = object : DGAdManagerListener {
            override fun onAdLoaded(adInfo: DGAdInfo) {
                // Records the unit id together with the algo 02 unit name from the response
                // extras, so both the unit and the routing path are checked.
                shown += "loaded:${adInfo.unitId}:${adInfo.responseExtras?.getString("dg_algo02_ad_unit_name")}"
            }
            override fun onAdHidden(adInfo: DGAdInfo) { shown += "hidden:${adInfo.unitId}" }
        }
        // The listener joins the shared list before init, so the first load is heard; it is
        // removed at the end of the test.
        DGAdHandler.adManagerListener.add(listener)
        val helper = MaxHelper()
        helper.init(
            Robolectric.buildActivity(Activity::class.java).setup().get(),
            JSONObject("""{"rewardVideo": {"algorithms": "algo_02_density", "algorithms_config": {"algo_02_density":
                {"ad_units": [{"ad_unit_id": "rv_only@0.03", "ad_unit_name": "m1", "floor_ecpm": 25}],
                 "failure_adjustment": {"transition_matrix": {"ad_unit_names": ["m1"], "values": [[0]]}},
                 "routing_timing_seconds": {"first_request_delay": 1}}}}}"""),
            JSONObject(),
            arrayListOf("mediation_Max"),
        )
        runFor(2) // SDK init, then the first routing round: nothing cached, so the one unit is requested
        // Exactly one request_selected within 2 s shows that a single routing round ran.
        val selected = events.count { it.properties["operation"] == "request_selected" }
        assertEquals(listOf("loaded:rv_only@0.03:m1"), shown)
        assertEquals(1, selected)
        // With no transaction id, the only cached ad, from m1, is the one shown.
        helper.show("token", null, DGAdType.RewardedVideo, null)
        runFor(1)
        assertEquals("hidden:rv_only@0.03", shown.last())
        DGAdHandler.adManagerListener.remove(listener)
    }
}
