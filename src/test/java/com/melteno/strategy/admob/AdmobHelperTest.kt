/*
 * Robolectric tests of AdmobHelper seen through a recorder listener, which logs callbacks as
 * strings and keeps the loaded and shown DGAdInfo objects. Each test calls start with its own
 * config and the shared grade thresholds in global, then advances the main looper clock. The tests
 * cover rewarded load and show with reward and revenue, and interstitials under the "fs" key with
 * a show interval. They also cover a Max fill from DGRouter holding back cheaper units,
 * invalidation from the router together with a show that waits for the reload, and no-fill retries
 * that grow and stop while paused.
 */
package com.melteno.strategy.admob

import android.app.Activity
import android.os.Looper
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.utils.DGAdHandler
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

@RunWith(RobolectricTestRunner::class)
class AdmobHelperTest {
    /**
     * events holds the callback order as strings; loaded and shown keep the DGAdInfo objects for
     * field checks.
     */
    private val events = mutableListOf<String>()
    private val loaded = mutableListOf<DGAdInfo>()
    private val shown = mutableListOf<DGAdInfo>()
    private val recorder = object : DGAdManagerListener {
        override fun onSdkInitStart(name: String) { events += "initStart $name" }
        override fun onSdkInitComplete(name: String) { events += "initComplete $name" }
        override fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) { events += "startLoad $dgAdType" }
        override fun onAdLoaded(adInfo: DGAdInfo) { loaded += adInfo; events += "loaded ${adInfo.unitId}" }
        override fun onAdDisplayed(adInfo: DGAdInfo) { shown += adInfo; events += "displayed ${adInfo.unitId}" }
        override fun onAdLoadFailed(unitId: String, error: String) { events += "loadFailed $unitId" }
        override fun onBidResponse(adInfo: DGAdInfo) {}
        override fun onBidResponseFailure(adInfo: DGAdInfo) {}
        override fun onAdDisplayFailed(adInfo: DGAdInfo) { events += "displayFailed ${adInfo.transactionId}" }
        override fun onAdClicked(adInfo: DGAdInfo) {}
        override fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward) { events += "rewarded ${adInfo.unitId}" }
        override fun onAdHidden(adInfo: DGAdInfo) { events += "hidden ${adInfo.unitId} revenue=${adInfo.revenue}" }
        override fun onRewardedVideoStarted(adInfo: DGAdInfo) {}
        override fun onRewardedVideoCompleted(adInfo: DGAdInfo) {}
    }
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val helper = AdmobHelper()
    /**
     * With middle1 20 and middle2 5, a 30 eCPM unit is graded High and a 4 eCPM unit Low.
     */
    private val global = JSONObject("""{"rewardVideo": {"middle1": 20, "middle2": 5}}""")

    /**
     * With no argument only due tasks run; a positive value also moves the clock forward that many
     * seconds.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun start(config: String) {
        // The recorder is added before init so that the SDK init callbacks are captured.
        DGAdHandler.adManagerListener.add(recorder)
        helper.init(activity, JSONObject(config), global, arrayListOf("mediation_Admob"))
    }

    private fun unit(id: String, ecpm: Double) = """{"unit_id": "$id", "ecpm": $ecpm}"""

    @After
    fun tearDown() {
        // Every ad type is disabled on this helper, then the recorder leaves the shared listener
        // list.
        DGAdType.entries.forEach { helper.disableAd(it) }
        DGAdHandler.adManagerListener.remove(recorder)
    }

    @Test
    fun rewardedLoadsIntoTheCacheAndShowsWithRewardAndPaidRevenue() {
        start("""{"rewardVideo": {"units": [${unit("rv-hi@0.05", 30.0)}, ${unit("rv-lo@0.004", 4.0)}]}}""")
        idle()

        assertEquals(listOf("initStart Admob", "initComplete Admob"), events.filter { it.startsWith("init") })
        // Both units load, in config order.
        assertEquals(listOf("rv-hi@0.05", "rv-lo@0.004"), loaded.map { it.unitId })
        val hi = loaded[0]
        assertEquals(DGAdMedian.Admob, hi.adMedian)
        assertEquals(DGAdPlatform.Admob, hi.platform)
        assertEquals(DGAdType.RewardedVideo, hi.adType)
        // At load time the eCPM is the configured 30; the shown ad below reports 50, matching the
        // 0.05 revenue × 1000.
        assertEquals(30.0, hi.ecpm!!, 1e-9)
        assertEquals(DGAdGrade.High, hi.adGrade)
        assertEquals(DGAdGrade.Low, loaded[1].adGrade)

        events.clear()
        helper.show("tok", null, DGAdType.RewardedVideo, hi.transactionId)
        idle()
        // After hidden, the same unit loads again to refill the cache.
        assertEquals(
            listOf("displayed rv-hi@0.05", "rewarded rv-hi@0.05", "hidden rv-hi@0.05 revenue=0.05",
                "startLoad RewardedVideo", "loaded rv-hi@0.05"),
            events
        )
        assertEquals("tok", shown.single().token)
        assertEquals(50.0, shown.single().ecpm!!, 1e-9)
    }

    @Test
    fun interstitialFromTheShortKeyShowsWithoutRewardAndKeepsTheShowInterval() {
        // The "fs" key is expected to configure interstitials, and the rewarded section is turned
        // off with isDisable.
        start("""{"fs": {"show_interval": 60, "units": [${unit("fs-a@0.002", 2.0)}, ${unit("fs-b", 1.0)}]},
            "rewardVideo": {"isDisable": true, "units": [${unit("rv", 1.0)}]}}""")
        idle()
        assertEquals(setOf(DGAdType.Interstitial), helper.adTypeSlots.keys)

        helper.show("t1", null, DGAdType.Interstitial, loaded[0].transactionId)
        idle()
        assertTrue(events.contains("hidden fs-a@0.002 revenue=0.002"))
        // Interstitials produce no reward callback.
        assertTrue(events.none { it.startsWith("rewarded") })

        events.clear()
        // t2 comes right after t1, inside the 60 s show_interval, so it fails. After idle(61) the
        // interval has passed and t3 shows fs-b.
        helper.show("t2", null, DGAdType.Interstitial, loaded[1].transactionId)
        idle(61)
        helper.show("t3", null, DGAdType.Interstitial, loaded[1].transactionId)
        idle()
        assertEquals(listOf("displayFailed ${loaded[1].transactionId}", "displayed fs-b"), events.filter { it.startsWith("display") })
        // fs-b has no price in its id, and its revenue 0.001 matches the configured 1.0 eCPM /
        // 1000.
        assertTrue(events.contains("hidden fs-b revenue=0.001"))
    }

    @Test
    fun maxFillHoldsBackCheaperUnitsUntilThatMaxAdIsSelected() {
        start("""{"rewardVideo": {"units": [${unit("rv-hi", 30.0)}, ${unit("rv-lo", 10.0)}]}}""")
        val maxAd = DGAdInfo(dgAdType = DGAdType.RewardedVideo, dgAdPrice = 20.0, dgAdMedian = DGAdMedian.Max, transactionId = "max-1")
        // The Max fill at 20 eCPM is posted before any load runs. Only rv-hi at 30 loads; rv-lo at
        // 10 is held.
        DGRouter.postLatestValue("max_cache_filled_router", DGAdType.RewardedVideo.name, maxAd)
        idle()
        assertEquals(listOf("rv-hi"), loaded.map { it.unitId })

        // the helper took the fill and cleared it, so it is not replayed to a later observer
        val replayed = mutableListOf<Any?>()
        // A fresh observer gets no replay, which shows the helper cleared the latest value after
        // taking it.
        DGRouter.addObserver("max_cache_filled_router") { replayed += it }
        assertEquals(emptyList<Any?>(), replayed)

        // Selecting that Max ad releases the hold, so rv-lo loads too.
        DGRouter.setValue("ad_selected_router", maxAd)
        idle()
        assertEquals(listOf("rv-hi", "rv-lo"), loaded.map { it.unitId })
    }

    @Test
    fun invalidatedAdmobAdIsDroppedAndReloadedAndAShowMeanwhileWaitsForTheReload() {
        start("""{"rewardVideo": {"units": [${unit("rv-a", 10.0)}]}}""")
        idle()
        val first = loaded.single()

        // This invalidation has the right transaction id but the Max median, and the Admob ad
        // stays cached.
        DGRouter.setValue("ad_cache_invalidate_router",
            DGAdInfo(dgAdType = DGAdType.RewardedVideo, dgAdMedian = DGAdMedian.Max, transactionId = first.transactionId))
        assertTrue(helper.adTypeSlots[DGAdType.RewardedVideo]!!.readyAdInfos.contains(first))

        // Passing the cached DGAdInfo itself removes it from readyAdInfos.
        DGRouter.setValue("ad_cache_invalidate_router", first)
        assertEquals(emptyList<DGAdInfo>(), helper.adTypeSlots[DGAdType.RewardedVideo]!!.readyAdInfos)
        // Nothing is ready, so this show waits and is served by the reload.
        helper.show("tok", null, DGAdType.RewardedVideo, first.transactionId)
        idle()

        // the reload went straight to the waiting show, never to the cache
        assertEquals("rv-a", shown.single().unitId)
        // The shown ad never went through onAdLoaded, so the reload was handed straight to the
        // waiting show.
        assertTrue(loaded.none { it.transactionId == shown.single().transactionId })
        assertTrue(events.contains("hidden rv-a revenue=0.01"))
    }

    @Test
    fun noFillIsRetriedWithGrowingIntervalsAndAShowWithNothingReadyFails() {
        start("""{"rewardVideo": {"load_interval": 10, "units": [${unit("rv-nofill", 10.0)}]}}""")
        idle()
        // The first failure happens at 0 s and the retry at 10 s. The next comes 20 s later, so
        // nothing new has happened by 29 s, and the third failure lands at 30 s.
        idle(10)
        idle(19)
        assertEquals(2, events.count { it == "loadFailed rv-nofill" })
        idle(1)
        assertEquals(3, events.count { it == "loadFailed rv-nofill" })

        helper.pause()
        // While paused, 40 s pass without another load.
        idle(40)
        assertEquals(3, events.count { it == "loadFailed rv-nofill" })
        helper.resume()
        idle()
        // resume starts a load right away, giving the fourth failure.
        assertEquals(4, events.count { it == "loadFailed rv-nofill" })

        // tx-gone matches nothing and no ad is ready, so display fails and another load is
        // started.
        helper.show("tok", null, DGAdType.RewardedVideo, "tx-gone")
        idle()
        assertEquals(5, events.count { it == "loadFailed rv-nofill" })
        assertEquals(listOf("displayFailed tx-gone"), events.filter { it.startsWith("display") })
    }
}
