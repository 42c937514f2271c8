/*
 * Exercises MaxHelper under Robolectric: startMax inits it from a JSON config and idles the main
 * looper twice, and the recorder turns each DGAdManagerListener call into a named event with the
 * DGAdInfo kept beside it, so tests can check object identity. Tests cover rewarded, interstitial
 * and banner loads and shows, no-fill retries, pausing, channel blocking through
 * AdapterChannelBlocker, a guarded banner attach crash and reading an ad through
 * ApplovinAdTargetCollector. Listener registration, remote config, the blocker and the exception
 * handler are global, so each test or tearDown puts them back.
 */
package com.melteno.strategy.max

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.applovin.impl.mediation.MediationServiceImpl
import com.applovin.mediation.MaxAd
import com.melteno.applovinadapter.ApplovinAdTargetCollector
import com.melteno.applovinadapter.MaxTargetReader
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdRemoteConfig
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MaxHelperTest {
    /**
     * Name and info pairs in arrival order; init and startLoad events carry no info.
     */
    private val events = mutableListOf<Pair<String, DGAdInfo?>>()
    /**
     * One unit id per failed load, so the size counts the first failure plus retries.
     */
    private val loadFailures = mutableListOf<String>()
    private val rewards = mutableListOf<DGAdReward>()
    private val recorder = object : DGAdManagerListener {
        override fun onSdkInitStart(name: String) { events += "initStart:$name" to null }
        override fun onSdkInitComplete(name: String) { events += "initComplete:$name" to null }
        override fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) { events += "startLoad:$dgAdType" to null }
        override fun onAdLoaded(adInfo: DGAdInfo) { events += "loaded:${adInfo.adType}" to adInfo }
        override fun onAdDisplayed(adInfo: DGAdInfo) { events += "displayed:${adInfo.adType}" to adInfo }
        override fun onAdLoadFailed(unitId: String, error: String) { loadFailures += unitId }
        override fun onBidResponse(adInfo: DGAdInfo) {}
        override fun onBidResponseFailure(adInfo: DGAdInfo) {}
        override fun onAdDisplayFailed(adInfo: DGAdInfo) { events += "displayFailed:${adInfo.adType}" to adInfo }
        override fun onAdClicked(adInfo: DGAdInfo) {}
        override fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward) { events += "rewarded:${adInfo.adType}" to adInfo; rewards += reward }
        override fun onAdHidden(adInfo: DGAdInfo) { events += "hidden:${adInfo.adType}" to adInfo }
        override fun onRewardedVideoStarted(adInfo: DGAdInfo) {}
        override fun onRewardedVideoCompleted(adInfo: DGAdInfo) {}
    }
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    init {
        DGAdHandler.adManagerListener.add(recorder)
    }

    @After
    fun tearDown() {
        DGAdHandler.adManagerListener.remove(recorder)
        // Resets the remote config singleton so a flag such as is_intercept_banner_crash set by
        // one test does not reach the next.
        DGAdRemoteConfig.getInstance().setConfig(JSONObject())
    }

    /**
     * Runs tasks already due without moving the clock; delayed retries need idleFor instead.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun startMax(config: String, pausedFirst: Boolean = false): MaxHelper = MaxHelper().also {
        it.init(activity, JSONObject(config), JSONObject(), arrayListOf("mediation_Max"))
        // Pausing before the looper runs means the SDK init callback finds the helper already
        // paused.
        if (pausedFirst) it.pause()
        idle() // SDK init -> InitCallback -> loads
        idle() // load answers
    }

    private fun names() = events.map { it.first }

    /**
     * The last event of that name; the !! throws for names whose events carry no info.
     */
    private fun last(name: String) = events.last { it.first == name }.second!!

    @Test
    fun loadReportsAndShowGivesDisplayedRewardHiddenWithRevenue() {
        // The @0.02 and @0.05 suffixes act as prices: 0.02 becomes an eCPM of 20.0 and a revenue
        // of 0.02 on the shown ad.
        val helper = startMax("""{"rewardVideo":{"ad_unit_id":"rv_main@0.02"},"fullscreen":{"ad_unit_id":"fs_main@0.05"}}""")
        assertEquals(listOf("initStart:Max", "initComplete:Max"), names().take(2))
        val rv = last("loaded:RewardedVideo")
        assertEquals(DGAdMedian.Max, rv.adMedian)
        assertEquals(DGAdPlatform.AppLovin, rv.platform)
        assertEquals("rv_main@0.02", rv.unitId)
        assertEquals(20.0, rv.ecpm!!, 1e-9)
        // With an empty global config, the 20.0 eCPM is graded Low.
        assertEquals(DGAdGrade.Low, rv.adGrade)
        assertNotNull(rv.transactionId)
        assertTrue(names().contains("loaded:Interstitial"))

        events.clear()
        helper.show("tok", null, DGAdType.RewardedVideo, rv.transactionId)
        idle()
        assertEquals(
            listOf("displayed:RewardedVideo", "rewarded:RewardedVideo", "hidden:RewardedVideo", "startLoad:RewardedVideo"),
            names().take(4),
        )
        // The DGAdInfo object reported at load is passed through display, reward and hidden, and
        // the show writes its token and revenue into it.
        events.take(3).forEach { assertSame(rv, it.second) }
        assertEquals("tok", rv.token)
        assertEquals(0.02, rv.revenue, 1e-12)
        idle()
        // The load started after hidden reports a new info object.
        assertTrue(last("loaded:RewardedVideo") !== rv) // the next ad is loaded after hidden

        events.clear()
        // An interstitial show with a null transaction id still displays the cached ad.
        helper.show("tok2", null, DGAdType.Interstitial, null)
        idle()
        assertEquals(listOf("displayed:Interstitial", "hidden:Interstitial"), names().take(2))
        assertEquals(0.05, last("hidden:Interstitial").revenue, 1e-12)
        // Only the rewarded show gave a reward.
        assertTrue(rewards.size == 1)
    }

    @Test
    fun noFillRetriesWithBackoffUntilDisabledAndNotAtAllWithDisableAutoRetry() {
        // rv_nofill_a is expected to get no fill on its first load.
        val helper = startMax("""{"rewardVideo":{"ad_unit_id":"rv_nofill_a"}}""")
        assertEquals(listOf("rv_nofill_a"), loadFailures)
        // The first retry is due at 6 s; the extra idle runs what that retry queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        idle()
        assertEquals(2, loadFailures.size) // first retry after 6 s
        // After disableAd, 120 more seconds add no failure, so retries have stopped.
        helper.disableAd(DGAdType.RewardedVideo)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        assertEquals(2, loadFailures.size)

        loadFailures.clear()
        // With disable_auto_retry set, the single failure is never retried.
        startMax("""{"disable_auto_retry":true,"rewardVideo":{"ad_unit_id":"rv_nofill_b"}}""")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(120))
        assertEquals(listOf("rv_nofill_b"), loadFailures)
    }

    @Test
    fun pauseDefersStartAndLoadsUntilResume() {
        val helper = startMax("""{"rewardVideo":{"ad_unit_id":"rv_pause"}}""", pausedFirst = true)
        // ready is true while paused, but no load has started.
        assertTrue(helper.ready)
        assertFalse(names().any { it.startsWith("startLoad") })
        helper.resume()
        idle()
        val rv = last("loaded:RewardedVideo")

        helper.pause()
        events.clear()
        // A show still runs while paused, but the load that normally follows hidden waits.
        helper.show("t", null, DGAdType.RewardedVideo, rv.transactionId)
        idle()
        assertEquals(listOf("displayed:RewardedVideo", "rewarded:RewardedVideo", "hidden:RewardedVideo"), names())
        helper.resume()
        idle()
        // The first three events belong to the show; only after resume does the replacement load
        // start.
        assertEquals(listOf("startLoad:RewardedVideo", "loaded:RewardedVideo"), names().drop(3))
    }

    @Test
    fun functionCloseBlocksTheChannelsFill() {
        // The FunctionClose entry for AppLovin sits only under rewardVideo; the fullscreen config
        // has none.
        startMax(
            """{"rewardVideo":{"ad_unit_id":"rv_blocked","FunctionClose":{"AppLovin":"[rv_blocked]; 'x'"}},
               "fullscreen":{"ad_unit_id":"fs_open"}}""",
        )
        // The rewarded load starts but its fill is blocked, so it never reports loaded.
        assertTrue(names().contains("startLoad:RewardedVideo"))
        assertFalse(names().contains("loaded:RewardedVideo"))
        assertTrue(names().contains("loaded:Interstitial"))

        // The rules the blocking rests on: listed unit ids per type, an empty entry closes the channel everywhere.
        assertTrue(AdapterChannelBlocker.isBlocked("rewardVideo", "AppLovin", "x"))
        assertFalse(AdapterChannelBlocker.isBlocked("rewardVideo", "AppLovin", "other"))
        assertFalse(AdapterChannelBlocker.isBlocked("fullscreen", "AppLovin", "rv_blocked"))
        assertTrue(AdapterChannelBlocker.isBlocked("rewardVideo", "AppLovin")) // legacy form: any entry blocks
        // A blank entry, even one set under banner, closes that network for every ad type and for
        // init.
        AdapterChannelBlocker.update("banner", mapOf("Mintegral" to " "))
        assertTrue(AdapterChannelBlocker.isBlocked("fullscreen", "Mintegral", "any"))
        assertTrue(AdapterChannelBlocker.isBlocked("init", "Mintegral"))
        // AdapterChannelBlocker keeps global state, so the banner entry is cleared for later
        // tests.
        AdapterChannelBlocker.update("banner", emptyMap())
    }

    @Test
    fun bannerIsShownMovedAndHidden() {
        // The banner price of 0.001 becomes the displayed banner's revenue.
        val helper = startMax("""{"banner":{"ad_unit_id":"banner_main@0.001"}}""")
        assertTrue(names().contains("loaded:Banner"))
        helper.show("b", null, DGAdType.Banner, null)
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        // The banner is shown in a RelativeLayout layer added as the last child of the content
        // view.
        val layer = content.getChildAt(content.childCount - 1) as RelativeLayout
        assertEquals("b", last("displayed:Banner").token)
        assertEquals(0.001, last("displayed:Banner").revenue, 1e-12)
        val banner = layer.getChildAt(0)
        // By default the banner sits at the bottom; setBannerPosition(true) moves it to the top
        // and also sets CENTER_IN_PARENT.
        assertEquals(RelativeLayout.TRUE, (banner.layoutParams as RelativeLayout.LayoutParams).rules[RelativeLayout.ALIGN_PARENT_BOTTOM])
        helper.setBannerPosition(true)
        val rules = (banner.layoutParams as RelativeLayout.LayoutParams).rules
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP])
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.CENTER_IN_PARENT])
        helper.hideBanner()
        // hideBanner detaches the whole layer and reports hidden.
        assertNull(layer.parent)
        assertTrue(names().contains("hidden:Banner"))
    }

    @Test
    fun bannerAttachNpeIsTakenByTheGuardOnlyWhenSwitchedOn() {
        val helper = startMax("""{"banner":{"ad_unit_id":"banner_guard"}}""")
        // Takes the banner's fallback ad and replaces its mediation service with one that only
        // records destroyAd calls.
        val fallback = helper.fallbackAds.value[DGAdType.Banner]!!
        val destroyed = mutableListOf<MaxAd>()
        fallback.mediationService = object : MediationServiceImpl() {
            override fun destroyAd(ad: MaxAd) { destroyed += ad }
        }
        val reported = mutableListOf<Exception>()
        DGAdHandler.exceptionHandler = DGAdHandler.ExceptionHandler { reported += it }
        // An NPE with a single dispatchAttachedToWindow frame, thrown from the parent's addView,
        // is the crash shape the guard is tested on.
        val npe = NullPointerException("Attempt to invoke virtual method 'int android.view.View.getVisibility()' on a null object reference")
        npe.stackTrace = arrayOf(StackTraceElement("android.view.ViewGroup", "dispatchAttachedToWindow", "ViewGroup.java", 1))
        val parent = object : FrameLayout(activity) {
            override fun addView(child: View, params: ViewGroup.LayoutParams) = throw npe
        }

        // Switch off (the default): the NPE goes on to the caller.
        assertSame(npe, runCatching { fallback.attach(parent) }.exceptionOrNull())

        // With the remote switch on, attach no longer throws: it reports displayFailed at once,
        // then on the looper destroys the ad, passes the exception to the handler and loads a new
        // banner.
        DGAdRemoteConfig.getInstance().setConfig(JSONObject("""{"is_intercept_banner_crash":true}"""))
        events.clear()
        fallback.attach(parent)
        assertEquals("displayFailed:Banner", names().first())
        idle()
        assertEquals(1, destroyed.size)
        assertSame(npe, reported.single())
        assertEquals(listOf("displayFailed:Banner", "startLoad:Banner", "loaded:Banner"), names()) // a new banner is loaded
        // The exception handler is global and is cleared for later tests.
        DGAdHandler.exceptionHandler = null
    }

    @Test
    fun applovinCollectorReadsAFakeAdThroughItsHooks() {
        val collector = ApplovinAdTargetCollector()
        // The collector is selected for AppLovin rewarded ads but not for banners.
        assertSame(collector, MaxTargetReader.selectCollector(listOf(collector), "AppLovin", "REWARDED", "13.3.1"))
        assertNull(MaxTargetReader.selectCollector(listOf(collector), "AppLovin", "BANNER", "13.3.1"))
        // The expected map shows " Game " trimmed, and appStoreId equal to the bundle id in the
        // Play URL although app_store_id holds the text null.
        assertEquals(
            mapOf(
                "advertiserDomain" to "example.com",
                "destinationUrl" to "https://play.google.com/store/apps/details?id=com.example.game",
                "videoUrl" to "https://cdn.example.com/v.mp4",
                "targetAppName" to "Game",
                "advertiserName" to "Studio",
                "targetBundleId" to "com.example.game",
                "appStoreId" to "com.example.game",
            ),
            collector.readMaterial(FakeLovinAd()),
        )
    }
}

/** Shaped like the AppLovin ad object the collector reads by reflection. */
class FakeLovinAd {
    /**
     * Nothing in Kotlin reads this field, hence the suppressed warning; its JSON supplies the app
     * name, advertiser name and store id.
     */
    @Suppress("unused")
    private val adObject = JSONObject("""{"app_name":" Game ","advertiser_name":"Studio","app_store_id":"null"}""")

    /**
     * These return the values the expected map holds under advertiserDomain, destinationUrl and
     * videoUrl.
     */
    fun getAdDomain() = "example.com"

    fun m() = "https://play.google.com/store/apps/details?id=com.example.game"

    fun S() = "https://cdn.example.com/v.mp4"
}
