/*
 * Exercises the ad event reporting sent to TA: generic events passed through while the remote
 * switch is on, the ad_request_cache report built when a cached ad leaves the cache, algo02
 * decision and cache events turned into TA events, lifetime eCPM user properties, the failure
 * cursor's per-unit deltas, and the inventory tracker's fill counts. Events go in through
 * DGAdAlgo02Event.notify, the ad manager listener or the classes directly, and are read back from
 * TA.tracked after idling the main looper, since delivery is posted there.
 */
package com.melteno.googlead.event

import android.content.Context
import android.os.Bundle
import android.os.Looper
import com.melteno.googlead.common.model.DGAdAlgo02Event
import com.melteno.googlead.common.model.DGAdEvent
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdRemoteConfig
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.userprofile.UserProfileService
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.event.algo02.DGAdAlgo02FailureReportCursor
import com.melteno.googlead.event.algo02.DGAdAlgo02ReportedFailure
import com.melteno.googlead.event.algo02.DGAdAlgo02RouterHandler
import com.melteno.googlead.event.requestcache.DGAdRequestCacheInventoryTracker
import com.melteno.googlead.event.ta.DGAdTAHelper
import com.melteno.googlead.event.userproperty.DGAdLifetimeValueTracker
import com.melteno.griffin.obf.AdRequestParams
import com.melteno.griffin.obf.CacheStore
import com.melteno.griffin.obf.RequestLifecycleListener
import com.melteno.sdk.TA
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DGAdEventTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val fs = DGAdType.Interstitial

    @Before
    fun setUp() {
        // TA recording is global, so setUp turns sending on and empties both recorded lists before
        // each test.
        DGAdTAHelper.init(context)
        sendToTA(true)
        TA.tracked.clear()
        TA.userSets.clear()
    }

    /**
     * is_send_ad_ta_event in the remote config is the switch that lets events reach TA.
     */
    private fun sendToTA(on: Boolean) = DGAdRemoteConfig.getInstance().setConfig(JSONObject().put("is_send_ad_ta_event", on))

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun post(name: String, vararg properties: Pair<String, Any?>) {
        DGAdAlgo02Event.notify(DGAdEvent(name, mapOf(*properties)))
        // Delivery is posted to the main looper, so the event only reaches TA after idling.
        idle()
    }

    /**
     * Each tracked entry holds the event name and its JSON text at positions 0 and 1.
     */
    private fun lastTracked(): Pair<String, String> = TA.tracked.last().let { it[0] to it[1] }

    // rows without the key are skipped: the algo02 rows that earlier tests left are merged into the core's request info
    private fun JSONArray.rows(key: String, value: String) = (0 until length()).map { getJSONObject(it) }.filter { it.has(key) }
        .associate { row -> row.getString("ad_unit_name") to row.get(key).toString() }.also { assertEquals(value, it.toString()) }

    @Test
    fun unclaimedEventsReachTAWithTheirPropertiesWhileTheRemoteSwitchIsOn() {
        post("ad_custom", "ad_type" to "Interstitial", "count" to 2)
        // An event no handler claims reaches TA under its own name, with its properties in the
        // order given.
        assertEquals("ad_custom" to """{"ad_type":"Interstitial","count":2}""", lastTracked())
        sendToTA(false)
        post("ad_custom", "ad_type" to "Interstitial")
        // With the switch off the second event is dropped, so only the first one remains recorded.
        assertEquals(1, TA.tracked.size)
    }

    @Test
    fun aShownAdReportsItsRequestCacheAndTheStartupReportGoesDirect() {
        // The lifecycle listener stores its data in a CacheStore on the test context.
        val lifecycle = RequestLifecycleListener(CacheStore(context), 0L)
        val shown = DGAdInfo(dgAdType = fs, dgAdGrade = DGAdGrade.High, dgAdPrice = 30.0, dgAdUnitId = "fs_a", transactionId = "t1")
        val left = DGAdInfo(dgAdType = fs, dgAdPrice = 10.0, dgAdUnitId = "fs_b", transactionId = "t2")
        lifecycle.onAdLoaded(shown)
        lifecycle.onAdLoaded(left)
        // The shown ad is removed with countShow set while the other ad stays cached, which
        // triggers one ad_request_cache report.
        lifecycle.onAdRemoved(shown, listOf(left), countShow = true)
        idle()
        val (name, json) = lastTracked()
        val params = JSONObject(json)
        assertEquals("ad_request_cache", name)
        // The removed ad's row has tier "high" from its High grade, an empty platform because none
        // was set, and ecpm 30 written from 30.0.
        assertEquals("""{"ad_action":"remove","ad_tier":"high","ad_unit_name":"fs_a","ad_unit":"fs_a","ad_platform":"","ad_unit_id":"fs_a","ad_ecpm":30}""",
            params.getJSONArray("ad_cache_ad_info").getJSONObject(0).toString())
        // fs_a is no longer cached after the removal and fs_b still is.
        params.getJSONArray("ad_request_info").rows("ad_unit_cached", "{fs_a=false, fs_b=true}")
        params.getJSONArray("ad_cache_info").rows("ad_ecpm", "{fs_b=10}")
        // The queue status of each unit is written as these two numbers.
        params.getJSONArray("ad_queue_info").rows("ad_queue_status", "{fs_a=3, fs_b=1}")

        // the core's startup report of the last session has no ad: its rows go out as they are
        lifecycle.report(AdRequestParams(DGAdType.RewardedVideo, null, emptyList(), listOf(mapOf("ad_unit_name" to "rv_a", "ad_request_fail_count" to 2)), emptyList(), 0))
        // A report with no ad is sent as it is: only ad_type and the non-empty request info
        // appear, and the empty arguments add no keys.
        idle()
        assertEquals("ad_request_cache" to """{"ad_type":"RewardedVideo","ad_request_info":[{"ad_unit_name":"rv_a","ad_request_fail_count":2}]}""", lastTracked())
    }

    @Test
    fun algo02DecisionsAreReportedAsAdRequestDecision() {
        val decision = "max_algo_02_request_decision_track"
        // request_selected becomes request_decision "request" with the operation as reason, the
        // unit name gains a "max_" prefix, and state REQUESTING is written as ad_queue_status 2.
        post(decision, "ad_type" to "RewardedVideo", "operation" to "request_selected", "request_probability" to 0.5,
            "ad_unit_name" to "u1", "ad_unit_state" to "REQUESTING")
        assertEquals("ad_request_decision" to """{"ad_type":"RewardedVideo","request_decision":"request","decision_reason":"request_selected","request_probability":0.5,"ad_unit_name":"max_u1","ad_queue_status":2}""", lastTracked())
        // probability_miss becomes "no_request", the reason comes from the "reason" property, and
        // the unit name is written as an empty string.
        post(decision, "ad_type" to "RewardedVideo", "operation" to "probability_miss", "reason" to "low", "ad_unit_name" to "u1")
        assertEquals("ad_request_decision" to """{"ad_type":"RewardedVideo","request_decision":"no_request","decision_reason":"low","ad_unit_name":""}""", lastTracked())
        post(decision, "ad_type" to "RewardedVideo", "operation" to "other")
        post(decision, "ad_type" to "Unknown", "operation" to "request_selected")
        // An unknown operation or ad type sends nothing, so only the two decisions above were
        // tracked.
        assertEquals(2, TA.tracked.size)
    }

    @Test
    fun algo02CacheEventsRideOnTheAdToTAAndSettleThePendingFailures() {
        // The handler is initialized against the test context, where it keeps pending failures in
        // the prefs file read below.
        DGAdAlgo02RouterHandler.initialize(context)
        val cache = "max_algo_02_request_cache_track"
        val prefs = context.getSharedPreferences("dg_ad_algo02_request_cache", Context.MODE_PRIVATE)
        // pending gives the fail_count of the first pending failure, or null once nothing is
        // stored.
        fun pending() = prefs.getString("pending_failures", null)?.let { JSONArray(it).getJSONObject(0).getInt("fail_count") }
        // Two start and fail pairs for unit "a" leave one pending entry with a fail_count of 2.
        repeat(2) {
            post(cache, "operation" to "request_start", "ad_type" to "Interstitial", "ad_unit_name" to "a")
            post(cache, "operation" to "request_fail", "ad_type" to "Interstitial", "ad_unit_name" to "a")
        }
        assertEquals(2, pending())

        // The responseExtras flag and unit name mark this ad as coming from algo02 unit "b".
        val ad = DGAdInfo(dgAdType = fs, transactionId = "x1",
            responseExtras = Bundle().apply { putBoolean("dg_max_algo_02", true); putString("dg_algo02_ad_unit_name", "b") })
        post(cache, "operation" to "cache_added", "ad_type" to "Interstitial", "changed_ad" to ad, "inventory" to listOf(ad))
        // The load attaches the report to the ad's responseExtras under ad_request_cache, and the
        // same JSON is what TA recorded last.
        DGAdHandler.adManagerListener.onAdLoaded(ad)
        idle()
        val (name, json) = lastTracked()
        assertEquals("ad_request_cache" to ad.responseExtras!!.getString("ad_request_cache"), name to json)
        // The two pending failures of "a" go out under the prefixed name "max_a", and then the
        // stored pending list is cleared.
        JSONObject(json).getJSONArray("ad_request_info").rows("ad_request_fail_count", "{max_a=2}")
        JSONObject(json).getJSONArray("ad_queue_info").rows("ad_queue_status", "{max_a=3, max_b=1}")
        assertNull(pending())

        // a new failure stays pending when the ad is shown with the totals already reported
        post(cache, "operation" to "request_fail", "ad_type" to "Interstitial", "ad_unit_name" to "a")
        // After the display TA holds two events and the new failure is still pending with a count
        // of 1, so this display does not settle it.
        DGAdHandler.adManagerListener.onAdDisplayed(ad)
        idle()
        assertEquals(2, TA.tracked.size)
        assertEquals(1, pending())

        // the next session keeps it until the startup report sends it
        DGAdAlgo02RouterHandler.initialize(context)
        assertEquals(1, pending())
        // The startup report sends the failure with a total duration of 0 and clears the stored
        // list.
        DGAdAlgo02RouterHandler.reportStartupPendingFailures()
        assertEquals("ad_request_cache" to
            """{"ad_type":"Interstitial","ad_request_info":[{"ad_unit_name":"max_a","ad_request_fail_count":1,"ad_request_fail_total_duration":0}]}""",
            lastTracked())
        assertNull(pending())
    }

    @Test
    fun userPropertiesFollowTheFillsAndAreSentAgainUntilAccepted() {
        // The profile service is global, so it is reset and re-initialized before this test.
        UserProfileService.resetForTest()
        UserProfileService.initialize(context)
        val sets = mutableListOf<Map<String, Double>>()
        var accept = false
        // The callback records each set and returns accept; while it returns false, the same
        // properties are sent again on the next fill.
        DGAdLifetimeValueTracker.initialize(context) { sets += it; accept }
        // Nothing is sent on initialize, as no fill has been recorded yet.
        assertEquals(0, sets.size)
        val ad = DGAdInfo(dgAdType = DGAdType.RewardedVideo, dgAdPrice = 20.0, transactionId = "ltv1")
        UserProfileService.recordFill(ad)
        DGAdHandler.adManagerListener.onAdLoaded(ad)
        idle()
        // After a single fill of 20.0 the properties sent are these mean and stddev values.
        assertEquals(mapOf("lifetime_rv_ecpm_mean" to 20.0, "lifetime_rv_ecpm_stddev" to 0.0625), sets.last())
        DGAdHandler.adManagerListener.onAdLoaded(ad)
        idle()
        // The set was not accepted, so the second load sends it again.
        assertEquals(2, sets.size)
        accept = true
        repeat(2) { DGAdHandler.adManagerListener.onAdLoaded(ad); idle() }
        // Once accepted, the first of these loads sends it and the second sends nothing new,
        // leaving three sets.
        assertEquals(3, sets.size)
    }

    @Test
    fun theFailureCursorReportsOnlyNewFailuresPerTypeAndUnit() {
        // advance takes running totals per ad type and unit and returns only the increase since
        // the last call.
        val cursor = DGAdAlgo02FailureReportCursor()
        fun f(name: String, count: Int, duration: Long) = DGAdAlgo02ReportedFailure(name, count, duration)
        // Unit "a" is reported as "max_a"; a blank name and a zero count are left out.
        assertEquals(listOf(f("max_a", 3, 900)), cursor.advance(fs, listOf(f("a", 3, 900), f(" ", 4, 1), f("b", 0, 5))))
        // An already prefixed name counts as the same unit: 5 minus 3 gives 2, and 1500 minus 900
        // gives 600.
        assertEquals(listOf(f("max_a", 2, 600)), cursor.advance(fs, listOf(f("max_a", 5, 1500))))
        // a lower total reports nothing and becomes the new baseline
        assertEquals(emptyList<DGAdAlgo02ReportedFailure>(), cursor.advance(fs, listOf(f("a", 2, 100))))
        // Against the baseline of 2 and 100, totals of 4 and 50 give a count of 2, and the
        // duration goes to 0 instead of -50.
        assertEquals(listOf(f("max_a", 2, 0)), cursor.advance(fs, listOf(f("a", 4, 50))))
        // Rewarded video keeps its own baseline, so its first totals are reported in full.
        assertEquals(listOf(f("max_a", 1, 10)), cursor.advance(DGAdType.RewardedVideo, listOf(f("a", 1, 10))))
    }

    @Test
    fun theInventoryCountsFillCyclesAndFinalizesRemovalsOnDisplay() {
        // The tracker reads time through clock, so the test moves now by hand.
        var now = 10_000L
        val reported = mutableListOf<Map<String, Any?>>()
        val attached = mutableListOf<Map<String, Any?>>()
        val finalized = mutableListOf<Map<String, Any?>>()
        // The lambdas record reported, attached and finalized events as their parameter maps, and
        // units are named by their unit id.
        val tracker = DGAdRequestCacheInventoryTracker(
            clock = { now },
            reportEvent = { _, e -> reported += e.toEventParams() },
            attachEvent = { _, e -> attached += e.toEventParams() },
            requestInfoProvider = { emptyList() },
            queueInfoProvider = { _, _ -> emptyList() },
            adUnitNameResolver = { it.unitId.orEmpty() },
            onEventFinalized = { finalized += it.toEventParams() }
        )
        fun ad(type: DGAdType, tx: String) = DGAdInfo(dgAdType = type, dgAdUnitId = "u", transactionId = tx)
        tracker.onCacheAdded(ad(DGAdType.Banner, "b"), emptyList())
        // A banner added to the cache reports nothing.
        assertEquals(0, reported.size)

        now = 13_500L
        val a = ad(DGAdType.RewardedVideo, "t1")
        tracker.onCacheAdded(a, listOf(a))
        tracker.onCacheRemoved(a, emptyList(), pendingDisplay = true)
        now = 15_600L
        tracker.onCacheRemoved(a, emptyList())
        // The add and the two removals report fill counts 0, 1 and 1; with the clock started at
        // 10000, the 3500 ms and 2100 ms gaps come out as intervals 3 and 2.
        assertEquals(listOf(0 to 3L, 1 to 3L, 1 to 2L), reported.map { it["ad_fill_count"] to it["ad_fill_interval"] })
        // Only one event is finalized at this point, while the removal marked pendingDisplay waits
        // for a display.
        assertEquals(1, finalized.size)
        repeat(2) { tracker.onAdDisplayed(a) }
        // The first display attaches one event and finalizes the pending one; the repeat adds
        // nothing.
        assertEquals(1 to 2, attached.size to finalized.size)

        val b = ad(DGAdType.RewardedVideo, "t2")
        tracker.onCacheRemoved(b, listOf(a), pendingDisplay = true)
        tracker.onAdDisplayFailed(b)
        tracker.onAdDisplayed(b)
        // Once b's display has failed, a later display of b attaches and finalizes nothing.
        assertEquals(1 to 2, attached.size to finalized.size)
    }
}
