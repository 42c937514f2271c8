/*
 * Tests MetaHelper's bidding under Robolectric: start inits it with a placement config and a
 * shared global grade config, and the main looper's fake clock drives start delays, retries,
 * refills and the 45-minute expiry. A DGAdCachePoolSnapshotProvider registered through snapshot
 * serves the unified cache's prices that set the bid floor. An observer on
 * ad_cache_invalidate_router records which ads MetaHelper asks that cache to drop. The recorder
 * turns listener calls into type-tagged strings, and takeEvents reads and clears them between
 * steps.
 */
package com.melteno.strategy.meta

import android.app.Activity
import android.os.Looper
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.listener.RouterListener
import com.melteno.googlead.common.model.DGAdCachePoolSnapshotProvider
import com.melteno.googlead.common.model.DGAdCachePoolSnapshots
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGAdType.Interstitial
import com.melteno.googlead.common.model.DGAdType.RewardedVideo
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MetaHelperTest {
    private val events = mutableListOf<String>()
    private val loaded = mutableListOf<DGAdInfo>()
    private val invalidated = mutableListOf<Any?>()
    private val invalidateObserver = RouterListener { invalidated.add(it) }
    /**
     * The most recently registered snapshot provider, unregistered in tearDown.
     */
    private var provider: DGAdCachePoolSnapshotProvider? = null
    /**
     * One helper per test instance; tearDown disables both of its types.
     */
    private val helper = MetaHelper()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    // grades: High from 20 × 1.3 = 26, Middle from 10
    private val global = JSONObject("""{"fullscreen":{"middle1":20,"middle2":10},"rewardVideo":{"middle1":20,"middle2":10}}""")

    private val recorder = object : DGAdManagerListener {
        // Events read as name:adType, e.g. loaded:Interstitial.
        private fun add(name: String, info: DGAdInfo) = events.add("$name:${info.adType}")
        override fun onSdkInitStart(name: String) {}
        override fun onSdkInitComplete(name: String) {}
        override fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) { events.add("startLoad:$dgAdType") }
        override fun onAdLoaded(adInfo: DGAdInfo) { loaded.add(adInfo); add("loaded", adInfo) }
        override fun onAdDisplayed(adInfo: DGAdInfo) { add("displayed", adInfo) }
        // Failures keep the unit id and error text, such as no bid or a floor message.
        override fun onAdLoadFailed(unitId: String, error: String) { events.add("failed:$unitId:$error") }
        override fun onBidResponse(adInfo: DGAdInfo) {}
        override fun onBidResponseFailure(adInfo: DGAdInfo) {}
        override fun onAdDisplayFailed(adInfo: DGAdInfo) { add("displayFailed", adInfo) }
        override fun onAdClicked(adInfo: DGAdInfo) {}
        override fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward) { add("reward", adInfo) }
        override fun onAdHidden(adInfo: DGAdInfo) { add("hidden", adInfo) }
        override fun onRewardedVideoStarted(adInfo: DGAdInfo) { add("rvStarted", adInfo) }
        override fun onRewardedVideoCompleted(adInfo: DGAdInfo) { add("rvCompleted", adInfo) }
    }

    @Before
    fun setUp() {
        DGAdHandler.adManagerListener.add(recorder)
        snapshot() // an empty unified cache, whatever earlier tests registered
        DGRouter.addObserver("ad_cache_invalidate_router", invalidateObserver)
    }

    @After
    fun tearDown() {
        // Disabling both types releases held ads before the listeners are removed.
        helper.disableAd(Interstitial)
        helper.disableAd(RewardedVideo)
        DGAdHandler.adManagerListener.remove(recorder)
        DGRouter.removeObserver(invalidateObserver)
        provider?.let { DGAdCachePoolSnapshots.unregister(it) }
        // The country code is global; the country test sets DE.
        DataTransferStation.settings.countryCode = ""
    }

    private fun start(config: String) {
        helper.init(activity, JSONObject(config), global, arrayListOf("mediation_Meta"))
        idle()
    }

    /**
     * Moves the fake clock by duration and runs everything due; Duration.ZERO runs only what is
     * due now.
     */
    private fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    /** A unified cache holding [ads] as interstitials. */
    private fun snapshot(vararg ads: Pair<DGAdMedian, Double>) {
        // Only interstitial snapshots hold ads, so rewarded floors come from the config alone.
        provider = DGAdCachePoolSnapshotProvider { type ->
            if (type != Interstitial) emptyList()
            else ads.map { DGAdInfo(dgAdType = type, dgAdMedian = it.first, dgAdPrice = it.second) }
        }.also { DGAdCachePoolSnapshots.register(it) }
    }

    /**
     * Returns a copy of the events and clears them, so each assert sees only the step just run.
     */
    private fun takeEvents() = events.toList().also { events.clear() }

    @Test
    fun interstitialAndRewardedLoadWithTheBidAndShowWithTheirCallbacks() {
        // The @30 and @12 suffixes act as bid prices: 30 reaches 26 and is High, while 12 lies
        // between 10 and 26 and is Middle.
        start("""{"placement_fs":"111_222@30","placement_rv":"111_333@12","fullscreen":{},"rewardVideo":{}}""")
        val fs = loaded.single { it.adType == Interstitial }
        val rv = loaded.single { it.adType == RewardedVideo }
        assertEquals(listOf(DGAdMedian.Facebook, DGAdPlatform.Facebook, 30.0, DGAdGrade.High, "111_222@30"),
            listOf(fs.adMedian, fs.platform, fs.ecpm, fs.adGrade, fs.unitId))
        assertEquals(listOf(12.0, DGAdGrade.Middle), listOf(rv.ecpm, rv.adGrade))
        events.clear()

        helper.show("fs-token", null, Interstitial, fs.transactionId)
        idle()
        // the shown ad is replaced in the cache right away
        assertEquals(listOf("displayed:Interstitial", "hidden:Interstitial", "startLoad:Interstitial", "loaded:Interstitial"),
            takeEvents())
        assertEquals("fs-token", fs.token)

        helper.show("rv-token", null, RewardedVideo, rv.transactionId)
        idle()
        // In this rewarded order, completion comes before the reward, then hidden and the refill.
        assertEquals(listOf("displayed", "rvStarted", "rvCompleted", "reward", "hidden", "startLoad", "loaded")
            .map { "$it:RewardedVideo" }, takeEvents())
    }

    @Test
    fun anAdKeptFortyFiveMinutesExpiresAndAnInvalidatedOneIsDropped() {
        start("""{"placement_fs":"111_222@30","fullscreen":{}}""")
        val first = loaded.single()
        // At 44 minutes the ad is still valid; one more minute reaches 45.
        idle(Duration.ofMinutes(44))
        assertEquals(emptyList<Any?>(), invalidated)
        idle(Duration.ofMinutes(1))
        // the unified cache is told to drop it, and a fresh ad takes its place
        assertEquals(listOf<Any?>(first), invalidated)
        val second = loaded.last()
        assertEquals(2, loaded.size)
        events.clear()
        // The expired ad's transaction id no longer shows.
        helper.show("t", null, Interstitial, first.transactionId)
        idle()
        assertEquals("displayFailed:Interstitial", takeEvents().first())

        // an invalidation from the unified cache drops the Meta ad it names; other mediations' are ignored
        DGRouter.setValue("ad_cache_invalidate_router",
            DGAdInfo(dgAdType = Interstitial, dgAdMedian = DGAdMedian.Admob, transactionId = second.transactionId))
        helper.show("t", null, Interstitial, second.transactionId)
        idle()
        assertEquals("displayed:Interstitial", takeEvents().first())
        val third = loaded.last()
        // third is MetaHelper's own info, so it is dropped and the show fails with no idle in
        // between.
        DGRouter.setValue("ad_cache_invalidate_router", third)
        helper.show("t", null, Interstitial, third.transactionId)
        assertEquals("displayFailed:Interstitial", takeEvents().first())
    }

    @Test
    fun startDelayCacheCapRetryAndPause() {
        // Fullscreen waits 3000 ms and holds at most 2 ads; rewarded retries after 7 s.
        start("""{"placement_fs":"111_222@30","placement_rv":"111_nofill@9",
            "fullscreen":{"max_cache":2,"start_delay_ms":3000},"rewardVideo":{"retry":7}}""")
        // RV starts at once and gets no bid; FS waits for its start delay
        assertEquals(listOf("startLoad:RewardedVideo", "failed:111_nofill@9:no bid"), takeEvents())
        idle(Duration.ofSeconds(3))
        // At 3 s fullscreen loads twice in a row to fill its max_cache of 2.
        assertEquals(listOf("startLoad:Interstitial", "loaded:Interstitial").let { it + it }, takeEvents())
        // 3 s plus 4 s reach the 7 s rewarded retry.
        idle(Duration.ofSeconds(4))
        assertEquals(listOf("startLoad:RewardedVideo", "failed:111_nofill@9:no bid"), takeEvents())

        // Pausing holds both the refill after the show and the next rewarded retry for the whole
        // 30 s.
        helper.pause()
        helper.show("t", null, Interstitial, loaded.first().transactionId)
        idle(Duration.ofSeconds(30))
        // the show goes on, the refill and the retry wait for resume
        assertEquals(listOf("displayed:Interstitial", "hidden:Interstitial"), takeEvents())
        helper.resume()
        idle()
        // Compared as a set, since the test does not fix the order in which the two types resume.
        assertEquals(setOf("startLoad:Interstitial", "loaded:Interstitial", "startLoad:RewardedVideo",
            "failed:111_nofill@9:no bid"), takeEvents().toSet())
    }

    @Test
    fun aBidMustReachTheImpFloorAndTheBestOtherCachedPrice() {
        // Admob's 40 is the best price from another mediation; the Facebook 100 is Meta's own and
        // does not count.
        snapshot(DGAdMedian.Admob to 40.0, DGAdMedian.Facebook to 100.0)
        start("""{"placement_fs":"111_222@30","placement_rv":"111_333@4.5",
            "fullscreen":{"retry":1},"rewardVideo":{"imp":5}}""")
        // The fullscreen bid of 30 is under the floor of 40; rewarded has no cached ads, so its
        // floor is the imp of 5, and 4.5 falls short.
        assertEquals(setOf("startLoad:Interstitial", "failed:111_222@30:bid 30.0 below floor 40.0",
            "startLoad:RewardedVideo", "failed:111_333@4.5:bid 4.5 below floor 5.0"), takeEvents().toSet())

        // Meta's own cached ads do not raise the floor
        DGAdCachePoolSnapshots.unregister(provider!!)
        // With only Meta's own price left, the floor drops, and the fullscreen retry after 1 s
        // loads at 30.
        snapshot(DGAdMedian.Facebook to 100.0)
        idle(Duration.ofSeconds(1))
        assertEquals(30.0, loaded.single().ecpm)
    }

    @Test
    fun countryPlacementDisabledTypesAndDisableAd() {
        DataTransferStation.settings.countryCode = "DE"
        // With country DE, placement_fs_DE is used instead of placement_fs; rewarded has auto off,
        // so only one ad loads.
        start("""{"placement_fs":"111_222@30","placement_fs_DE":"555_666@20","fullscreen":{},
            "placement_rv":"111_333@12","rewardVideo":{"auto":false}}""")
        val fs = loaded.single()
        assertEquals("555_666@20", fs.unitId)
        events.clear()
        // With rewarded auto off, this show raises no event, as the final empty-events assert
        // confirms.
        helper.show("t", null, RewardedVideo, "any")

        // a disabled type's held ads leave the unified cache; its shows are ignored
        helper.disableAd(Interstitial)
        helper.show("t", null, Interstitial, fs.transactionId)
        // A minute of idle brings no refill and no event for the disabled type.
        idle(Duration.ofMinutes(1))
        assertEquals(listOf<Any?>(fs), invalidated)
        assertEquals(emptyList<String>(), events)
    }
}
