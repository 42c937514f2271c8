/*
 * Exercises GriffinTactic start-up against a local ConfigServer that serves config files from a
 * temp directory: the parameters of the config request, the asset fallbacks when the server is
 * down, creating the mediation manager after a pause, network loss and return, cache counting with
 * filters, the Admob-to-Max swap, debug mock ads and a forced next ad. FakeHelper.calls records
 * what the fake mediation was asked to do, and waitUntil sleeps and idles the main looper in
 * turns, because the start finishes asynchronously.
 */
package com.melteno.griffin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.melteno.configserver.ConfigServer
import com.melteno.googlead.common.DGAdSDK
import com.melteno.googlead.common.fundation.json.DGAdNetwork
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.griffin.debug.DGAdForceNextAdController
import com.melteno.griffin.debug.DGAdMockAdController
import com.melteno.griffin.parse.GlobalConfigParse
import com.melteno.strategy.fake.FakeHelper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
class GriffinStartTest {
    private lateinit var activity: Activity
    private lateinit var server: ConfigServer
    private val settings = DataTransferStation.settings

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val dir = Files.createTempDirectory("configs")
        // The Fake mediation's source "server_us" shows up in its init call, which tells a server
        // config apart from a bundled asset.
        Files.writeString(dir.resolve("ad_config_us.txt"), """{"globalConfig": {}, "mediation_Fake": {"source": "server_us"}}""")
        server = ConfigServer(dir)
        // These settings are shared global state, so every test sets all of them afresh.
        settings.configUrl = server.url()
        settings.countryCode = "US"
        settings.insId = "ins_1"
        settings.installHours = 36
        settings.channelSource = ""
        settings.isDebuggerEnabled = false
        DataTransferStation.contextData.isPaused = false
        FakeHelper.calls.clear()
        // the network monitor is an app-wide singleton: each test has a new application
        DGAdNetwork::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    @After
    fun tearDown() = server.close()

    /**
     * Gives up with an IllegalStateException after 60 seconds instead of hanging the test run.
     */
    private fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /**
     * globalConfigParse is set once the config has been read, so a returned tactic has finished
     * starting.
     */
    private fun startedTactic(): GriffinTactic = GriffinTactic().also {
        it.init(activity)
        waitUntil { it.globalConfigParse != null }
    }

    @Test
    fun theStartFetchesTheConfigFromTheServerAndSetsUpItsMediations() {
        settings.channelSource = "organic"
        DGAdSDK.init(activity, object : DGAdManagerListener {})
        waitUntil { FakeHelper.calls.isNotEmpty() }
        // The fake's init call names the config source and the mediation keys it was given.
        assertEquals("init:server_us:[mediation_Fake]", FakeHelper.calls[0])
        val params = server.lastParams()
        assertEquals("us", params["country"])
        assertEquals("ins_1", params["insid"])
        // An installHours of 36 is sent as installDays 1.5, that is 36 divided by 24.
        assertEquals("1.5", params["installDays"])
        // A plain channelSource string is sent both as network_name and as channelSource.
        assertEquals("organic", params["network_name"])
        assertEquals("organic", params["channelSource"])
        assertEquals("4", params["verid"])
    }

    @Test
    fun channelSourceJsonIsSpreadIntoTheRequestAndBadJsonIsLeftOut() {
        settings.channelSource = """{"userId": "u1", "campaign_name": "c1", "channel": "ch1"}"""
        startedTactic()
        val params = server.lastParams()
        // The JSON's userId is sent under the key "userid", and its "channel" becomes
        // network_name.
        assertEquals("u1", params["userid"])
        assertEquals("c1", params["campaign_name"])
        assertEquals("ch1", params["network_name"])

        // The JSON is cut short here, so none of its fields are sent, network_name included.
        settings.channelSource = """{"userId": "u1" """
        startedTactic()
        assertFalse(server.lastParams().containsKey("userid"))
        assertFalse(server.lastParams().containsKey("network_name"))
    }

    @Test
    fun withTheServerDownTheCountryAssetThenTheAllAssetIsUsed() {
        // With no server, country ZZ gets its own bundled asset, whose source is "zz".
        server.close() // the config server is down
        settings.countryCode = "ZZ"
        startedTactic()
        assertEquals("init:zz:[mediation_Fake]", FakeHelper.calls[0])

        // YY falls through to the bundled all asset, whose mediations include mediation_Max.
        settings.countryCode = "YY"
        val tactic = startedTactic()
        assertTrue(tactic.globalConfigParse!!.getMediation().contains("mediation_Max"))
    }

    @Test
    fun pausedBeforeTheConfigTheManagerIsCreatedOnResume() {
        DataTransferStation.contextData.isPaused = true
        // While paused when the config arrives, no mediation manager is created; it appears on the
        // first resume after unpausing.
        val tactic = startedTactic()
        assertNull(tactic.mediationManager)
        DataTransferStation.contextData.isPaused = false
        tactic.resume()
        assertNotNull(tactic.mediationManager)
    }

    @Test
    fun networkLossPausesTheMediationsAndItsReturnResumesThem() {
        val tactic = startedTactic()
        assertNotNull(tactic.mediationManager)
        val connectivity = shadowOf(activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The shadowed connectivity state is swapped and the broadcast is sent by hand, since
        // Robolectric has no real network changes.
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false)
        )
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(FakeHelper.calls.contains("pause"))
        assertFalse(tactic.networkConnected)
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)
        )
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(FakeHelper.calls.contains("resume"))
    }

    /**
     * Building the info and reporting it as loaded through the listener places it in the tactic's
     * cache.
     */
    private fun loaded(id: String, ecpm: Double, grade: DGAdGrade, platform: DGAdPlatform) = DGAdInfo(
        dgAdPlatform = platform, dgAdType = DGAdType.Interstitial, dgAdGrade = grade, dgAdPrice = ecpm,
        dgAdUnitId = "unit_$id", transactionId = id, dgLoadTime = System.currentTimeMillis(),
    ).also { DGAdHandler.adManagerListener.onAdLoaded(it) }

    @Test
    fun cachedAdsAreCountedWithFiltersAndTheBestOneIsShown() {
        val tactic = startedTactic()
        loaded("low", 2.0, DGAdGrade.Low, DGAdPlatform.Admob)
        loaded("high", 9.0, DGAdGrade.High, DGAdPlatform.Unity)
        loaded("mid", 5.0, DGAdGrade.Middle, DGAdPlatform.Admob)
        assertEquals(3, tactic.countAd(DGAdType.Interstitial, null, null))
        // The grade filter is a bitmask, so Low or Middle matches two of the three ads.
        assertEquals(2, tactic.countAd(DGAdType.Interstitial, DGAdGrade.Low.value or DGAdGrade.Middle.value, null))
        assertEquals(1, tactic.countAd(DGAdType.Interstitial, null, DGAdPlatform.Unity.value))
        assertFalse(tactic.isAdReady(DGAdType.Interstitial, null, DGAdPlatform.Facebook.value))
        assertFalse(tactic.isAdReady(DGAdType.RewardedVideo, null, null))

        // With no filter the highest eCPM ad, "high" at 9.0, is shown; the fake records the token
        // and transaction id.
        tactic.showAd("t1", DGAdType.Interstitial, null)
        assertEquals("show:t1:high", FakeHelper.calls.last())
        // With the Admob filter "mid" at 5.0 beats "low" at 2.0, leaving only "low" cached.
        tactic.showAd("t2", DGAdType.Interstitial, DGAdPlatform.Admob.value)
        assertEquals("show:t2:mid", FakeHelper.calls.last())
        assertEquals(1, tactic.countAd(DGAdType.Interstitial, null, null))
    }

    @Test
    fun theAdmobToMaxSwapKeepsToTheAdsTheSubsCapLeaves() {
        // The fullscreen config sets tp_max_show to 0 for this cache.
        val parse = GlobalConfigParse(JSONObject().put("globalConfig", JSONObject().put("fullscreen", JSONObject().put("tp_max_show", 0))))
        val cache = AdCacheManager(activity, parse, { 0.0 }, { 1.0 })
        fun ad(id: String, ecpm: Double, median: DGAdMedian, subs: Boolean = false) =
            DGAdInfo(dgAdType = DGAdType.Interstitial, dgAdPrice = ecpm, dgAdMedian = median, transactionId = id, isRevenuePlatform = subs)
        val admob = ad("admob", 5.0, DGAdMedian.Admob)
        cache.adCacheMap[DGAdType.Interstitial] = arrayListOf(admob, ad("subs_max", 9.0, DGAdMedian.Max, subs = true))
        // Beside a subscription Max ad at 9.0, the Admob ad is still the one peeked.
        assertEquals(admob, cache.peekCacheAd(null, DGAdType.Interstitial))
        cache.adCacheMap[DGAdType.Interstitial]!!.add(ad("max", 1.0, DGAdMedian.Max))
        // Once a Max ad without the subscription flag is added, it is peeked even at an eCPM of
        // 1.0.
        assertEquals("max", cache.peekCacheAd(null, DGAdType.Interstitial)!!.transactionId)
    }

    @Test
    fun aMockAdIsShownOnTheDebugScreenWithoutReachingAHelper() {
        // The debugger flag lets mock ads be added and shown.
        settings.isDebuggerEnabled = true
        val tactic = startedTactic()
        val events = mutableListOf<String>()
        val listener = object : DGAdManagerListener {
            override fun onAdDisplayed(adInfo: DGAdInfo) { events.add("displayed") }
            override fun onAdDisplayFailed(adInfo: DGAdInfo) { events.add("failed") }
            override fun onAdHidden(adInfo: DGAdInfo) { events.add("hidden") }
        }
        DGAdHandler.adManagerListener.add(listener)
        assertTrue(DGAdMockAdController.addMockAd(DGAdGrade.High, DGAdPlatform.Unity, 50.0, DGAdType.RewardedVideo))
        assertEquals(1, tactic.countAd(DGAdType.RewardedVideo, DGAdGrade.High.value, null))
        tactic.showAd("t", DGAdType.RewardedVideo, null)
        // Showing the mock ad takes it out of the cache without any show call reaching the fake
        // mediation.
        assertEquals(0, tactic.countAd(DGAdType.RewardedVideo, null, null))
        assertFalse(FakeHelper.calls.any { it.startsWith("show") })
        // the started intent is launched as Android would, then the mock ad screen is closed
        val intent = shadowOf(activity).nextStartedActivity
        val transactionId = intent.getStringExtra(DGAdMockAdController.EXTRA_TRANSACTION_ID)
        // Robolectric only records the started intent, so the test builds that screen itself; its
        // setup reports displayed.
        val screen = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
        assertEquals(listOf("displayed"), events)
        screen.get().finish()
        screen.pause().stop().destroy()
        // Finishing and destroying the screen reports hidden and clears the showing mock ad for
        // that transaction id.
        assertEquals(listOf("displayed", "hidden"), events)
        assertNull(DGAdMockAdController.getShowingMockAdInfo(transactionId))
        DGAdHandler.adManagerListener.remove(listener)
    }

    @Test
    fun aForcedNextAdIsAppliedOnce() {
        settings.isDebuggerEnabled = true
        startedTactic()
        // The forced ad settings are written into the debug settings before the next loads.
        DataTransferStation.getDebugSettings()
            .put(DGAdForceNextAdController.FORCE_NEXT_AD_ENABLED, true)
            .put(DGAdForceNextAdController.FORCE_NEXT_AD_TYPE, DGAdType.Interstitial.value)
            .put(DGAdForceNextAdController.FORCE_NEXT_AD_GRADE, DGAdGrade.High.value)
            .put(DGAdForceNextAdController.FORCE_NEXT_AD_PLATFORM, DGAdPlatform.Unity.value)
            .put(DGAdForceNextAdController.FORCE_NEXT_AD_PRICE, 30.0)
        val forced = loaded("f1", 1.0, DGAdGrade.Low, DGAdPlatform.Admob)
        val plain = loaded("f2", 1.0, DGAdGrade.Low, DGAdPlatform.Admob)
        // The first load takes the forced platform, price and subscription flag.
        assertEquals(DGAdPlatform.Unity, forced.platform)
        assertEquals(30.0, forced.ecpm!!, 0.0)
        assertTrue(forced.isSubs)
        // The second load keeps its own platform, so the forcing is used up after one ad.
        assertEquals(DGAdPlatform.Admob, plain.platform)
    }
}
