/*
 * Drives MaxHelper through an algo_01 rewarded placement under Robolectric and checks what a
 * DGAdManagerListener sees. A recorder registered on the shared DGAdHandler listener list turns
 * each callback into a named event, and the test advances the main looper to let loads, retries
 * and shows run. It checks three things in order: unit ids are deduplicated and trimmed before
 * loading, a failed unit is retried after 6 s, and show picks either the highest eCPM or the ad
 * named by a transaction id.
 */
package com.melteno.maxalgo_01

import android.app.Activity
import android.os.Looper
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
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
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MaxPlacement01Test {
    /**
     * Each entry pairs an event name with the DGAdInfo of that callback; startLoad and failed
     * entries carry null, so only loaded, displayed, rewarded and hidden entries can be
     * dereferenced.
     */
    private val events = mutableListOf<Pair<String, DGAdInfo?>>()
    private val recorder = object : DGAdManagerListener {
        override fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) { events += "startLoad" to null }
        override fun onAdLoaded(adInfo: DGAdInfo) { events += "loaded:${adInfo.unitId}" to adInfo }
        override fun onAdLoadFailed(unitId: String, error: String) { events += "failed:$unitId" to null }
        override fun onAdDisplayed(adInfo: DGAdInfo) { events += "displayed:${adInfo.unitId}" to adInfo }
        override fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward) { events += "rewarded:${adInfo.unitId}" to adInfo }
        override fun onAdHidden(adInfo: DGAdInfo) { events += "hidden:${adInfo.unitId}" to adInfo }
    }

    init {
        // Registering in init means the recorder hears the SDK init triggered by the test;
        // tearDown removes it so a later test class does not record into this list.
        DGAdHandler.adManagerListener.add(recorder)
    }

    @After
    fun tearDown() = DGAdHandler.adManagerListener.remove(recorder)

    /**
     * Runs the main-looper tasks that are already due without moving the clock; delayed work such
     * as the retry needs idleFor instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun names() = events.map { it.first }

    @Test
    fun loadsEveryUnitRetriesTheFailedOneAndShowsTheBestOrTheNamedAd() {
        val config = """{"rewardVideo": {"algorithms": "algo_01_density", "algorithms_config": {"algo_01_density":
            {"ad_unit_ids": ["rv_low@0.01", "rv_high@0.04", " rv_nofill ", "rv_low@0.01"]}}}}"""
        val helper = MaxHelper()
        helper.init(Robolectric.buildActivity(Activity::class.java).setup().get(), JSONObject(config), JSONObject(), arrayListOf("mediation_Max"))
        idle() // SDK init -> the algo_01 placement loads its three units
        idle()
        // startLoad entries are filtered out because only the per-unit outcome and its order are
        // checked here.
        assertEquals(listOf("loaded:rv_low@0.01", "loaded:rv_high@0.04", "failed:rv_nofill"), names().filter { it != "startLoad" })
        // the algorithm's units are declared when the MAX SDK starts
        assertTrue(ShadowLog.getLogsForTag("ApplovinHelper").last().msg.endsWith("adUnitIds=[rv_low@0.01, rv_high@0.04, rv_nofill]"))
        val high = events.first { it.first == "loaded:rv_high@0.04" }.second!!
        val low = events.first { it.first == "loaded:rv_low@0.01" }.second!!
        assertEquals(DGAdMedian.Max, high.adMedian)
        assertEquals(DGAdGrade.Middle, high.adGrade) // 40 eCPM: above the rewarded middle threshold 21.83, below 48.321
        // Moves the looper clock 6 s so the delayed reload of the unit that failed runs once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals(2, names().count { it == "failed:rv_nofill" }) // retried after 6 s

        // No transaction id: the highest eCPM is shown, then its unit loads again.
        events.clear()
        // After hidden, a startLoad and a reload of rv_high follow, so the shown unit is refilled
        // only after the ad closes, while rv_low stays cached.
        helper.show("t1", null, DGAdType.RewardedVideo, null)
        idle()
        assertEquals(
            listOf("displayed:rv_high@0.04", "rewarded:rv_high@0.04", "hidden:rv_high@0.04", "startLoad", "loaded:rv_high@0.04"),
            names(),
        )
        // 0.04 per impression matches the 40 eCPM used for the grade (40 / 1000).
        assertEquals(0.04, high.revenue, 1e-12)

        // The transaction id picked by the cache names the ad to show.
        events.clear()
        // rv_high is cached again at 40 eCPM at this point, so picking rv_low proves that the
        // named transaction id overrides the highest-eCPM choice.
        helper.show("t2", null, DGAdType.RewardedVideo, low.transactionId)
        idle()
        // Only the first three events are checked; a refill of rv_low may follow them.
        assertEquals(listOf("displayed:rv_low@0.01", "rewarded:rv_low@0.01", "hidden:rv_low@0.01"), names().take(3))
        // The token passed to show is expected on the same DGAdInfo instance that was recorded at
        // load time.
        assertEquals("t2", low.token)
        helper.disableAd(DGAdType.RewardedVideo)
    }
}
