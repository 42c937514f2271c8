/*
 * Runs InHouseHelper under Robolectric against JSON ad type configs built by small helpers, and
 * checks what it reports through DGAdHandler's listener list. Each test builds units and
 * placements, starts the helper with start, then moves the main looper's fake clock with idle so
 * queued loads, retries and slot waits run. The recorder fills loaded, failed and shown, which the
 * asserts read. The recorder is added before each test and removed after, since the listener list
 * is shared. Shows pass the transaction id taken from a loaded DGAdInfo.
 */
package com.melteno.strategy.inhouse

import android.app.Activity
import android.os.Looper
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.listener.RouterListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.strategy.inhouse.obf.AdErrorCode
import com.melteno.strategy.inhouse.obf.AdErrorMapper
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class InHouseHelperTest {
    /**
     * Fully qualified adapter class names that units put in their class field.
     */
    private val pkg = "com.melteno.strategy.inhouse"
    private val googleRv = "$pkg.adapter.google.GooglePlayServicesRewardedVideo"
    private val googleFs = "$pkg.adapter.google.GooglePlayServicesInterstitial"
    private val facebookFs = "$pkg.adapter.facebook.FacebookInterstitial"
    private val unityRv = "$pkg.adapter.unity.UnityRewardedVideo"

    /**
     * A real activity taken through its setup lifecycle and passed to every init.
     */
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val loaded = ArrayList<DGAdInfo>()
    /**
     * Keyed by unit id, so a second failure of the same unit replaces the first and the map keeps
     * first-failure order.
     */
    private val failed = LinkedHashMap<String, String>()
    /**
     * Show-side events in arrival order; hidden and displayFailed carry the token or ad type so a
     * test can tell shows apart.
     */
    private val shown = ArrayList<String>()
    private val recorder = object : DGAdManagerListener {
        override fun onSdkInitStart(name: String) {}
        override fun onSdkInitComplete(name: String) {}
        override fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) {}
        override fun onAdLoaded(adInfo: DGAdInfo) { loaded.add(adInfo) }
        override fun onAdLoadFailed(unitId: String, error: String) { failed[unitId] = error }
        override fun onBidResponse(adInfo: DGAdInfo) {}
        override fun onBidResponseFailure(adInfo: DGAdInfo) {}
        override fun onAdDisplayed(adInfo: DGAdInfo) { shown.add("displayed") }
        override fun onAdDisplayFailed(adInfo: DGAdInfo) { shown.add("displayFailed:${adInfo.adType}") }
        override fun onAdClicked(adInfo: DGAdInfo) { shown.add("clicked") }
        override fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward) { shown.add("rewarded") }
        override fun onAdHidden(adInfo: DGAdInfo) { shown.add("hidden:${adInfo.token}") }
        override fun onRewardedVideoStarted(adInfo: DGAdInfo) { shown.add("rvStarted") }
        override fun onRewardedVideoCompleted(adInfo: DGAdInfo) { shown.add("rvCompleted") }
    }

    /**
     * DGAdHandler.adManagerListener is global, so the recorder is added per test and removed in
     * stopListening to keep one test's events out of another.
     */
    @Before
    fun listen() = DGAdHandler.adManagerListener.add(recorder)

    @After
    fun stopListening() = DGAdHandler.adManagerListener.remove(recorder)

    /**
     * Advances the main looper's fake clock by millis and runs every task due by then; the default
     * of 0 runs only what is already due.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * The grade is always High, matching the only slot key placement writes; extras become the
     * unit's extras object, e.g. platform_id for Admob units.
     */
    private fun unit(id: String, cls: String, platform: String, price: Double, vararg extras: Pair<String, String>) =
        JSONObject().put("id", id).put("class", cls).put("platform", platform).put("grade", "High")
            .put("price", price).put("extras", JSONObject(extras.toMap()))

    /**
     * Passing slot = null leaves the High key out, since org.json's put with a null value removes
     * the key.
     */
    private fun placement(vararg units: JSONObject, options: JSONObject = JSONObject(), slot: JSONObject? = JSONObject()) =
        JSONObject().put("options", options).put("units", units.fold(org.json.JSONArray()) { a, u -> a.put(u) })
            .put("slots", JSONObject().put("High", slot))

    /** Starts InHouse with the given ad type configs, as MediationManager does. */
    private fun start(vararg configs: Pair<String, JSONObject>, beforeIdle: (InHouseHelper) -> Unit = {}): InHouseHelper {
        val helper = InHouseHelper()
        // Each config pair becomes a top-level key such as rewardedvideo_0; the global config is
        // empty and the mediation list names only InHouse.
        helper.init(activity, JSONObject(configs.toMap()), JSONObject(), arrayListOf("mediation_InHouse"))
        // Runs before the looper is idled, so a hook such as pause() lands before any work init
        // queued has run.
        beforeIdle(helper)
        idle()
        return helper
    }

    @Test
    fun googleRewardedLoadsShowsAndLetsMaxStart() {
        val signals = ArrayList<Any?>()
        val router = RouterListener { signals.add(it) }
        DGRouter.addObserver("max_rv_start_router", router)
        // Drops anything that reached the observer on registration, so the count below holds only
        // signals sent while starting.
        signals.clear()
        val helper = start("rewardedvideo_0" to placement(unit("g_rv", googleRv, "Admob", 5.0, "platform_id" to "ca-app-pub-1/rv")))
        DGRouter.removeObserver(router)
        // InHouse is on and started: MAX is told it may load rewarded ads too.
        assertEquals(1, signals.size)

        // single throws on zero or several matches, so this also checks g_rv loaded exactly once.
        val info = loaded.single { it.unitId == "g_rv" }
        assertEquals(DGAdMedian.InHouse, info.adMedian)
        assertEquals(DGAdPlatform.Admob, info.platform)
        // The unit's configured price of 5.0 comes through as the eCPM.
        assertEquals(5.0, info.ecpm!!, 0.0)
        helper.show("tok", null, DGAdType.RewardedVideo, info.transactionId)
        idle()
        // A rewarded show reports the reward before completion, and hidden carries the token
        // passed to show.
        assertEquals(listOf("displayed", "rvStarted", "rewarded", "rvCompleted", "hidden:tok"), shown)
    }

    @Test
    fun facebookInterstitialBidsThenLoadsAtTheBidPriceAndShows() {
        // The unit's own price is 0.0; with a bid_class set, the loaded ad is expected to take the
        // 8.5 at the end of its placement id as eCPM.
        val bidUnit = unit("fb_fs", facebookFs, "Facebook", 0.0, "platform_app_id" to "app", "platform_placement_id" to "123_456@8.5")
            .put("bid_class", "$pkg.facebook.FacebookEvent")
        // slot = null leaves no High slot, yet the unit still loads through its bid.
        val helper = start("fullscreen_0" to placement(bidUnit, slot = null))

        val info = loaded.single { it.unitId == "fb_fs" }
        assertEquals(DGAdPlatform.Facebook, info.platform)
        assertEquals(8.5, info.ecpm!!, 0.0)
        assertEquals("123_456@8.5", info.networkUnitId)
        helper.show("t", null, DGAdType.Interstitial, info.transactionId)
        idle()
        assertEquals(listOf("displayed", "hidden:t"), shown)
    }

    @Test
    fun unityRewardedLoadsOnceUnityIsInitialisedAndShows() {
        // Short retry and slot delays keep the failed first load and the load after it inside the
        // 2000 ms idled below.
        val options = JSONObject().put("retry_delay", 100)
        val config = placement(
            unit("u_rv", unityRv, "Unity", 2.0, "platform_app_id" to "game", "platform_placement_id" to "u_rv_placement"),
            options = options, slot = JSONObject().put("delay", 1000)
        )
        val helper = start("rewardedvideo_0" to config)
        // The first load starts Unity Ads and fails; the next poll loads.
        idle(2000)

        val info = loaded.single { it.unitId == "u_rv" }
        assertEquals(DGAdPlatform.Unity, info.platform)
        helper.show("u", null, DGAdType.RewardedVideo, info.transactionId)
        idle()
        assertEquals(listOf("displayed", "rvStarted", "rewarded", "rvCompleted", "hidden:u"), shown)
    }

    @Test
    fun aTypeDisabledInTheContextDataOrInTheConfigGetsNoPlacement() {
        // contextData is global, so the flag is reset in finally even when an assert fails.
        DataTransferStation.contextData.isRewardedVideoDisabled = true
        try {
            val rv = placement(unit("cd_rv", googleRv, "Admob", 1.0, "platform_id" to "cd_rv"))
            // Rewarded is turned off through contextData, fullscreen through its own isDisable
            // option, so both ways are checked in one start.
            val fs = placement(unit("cd_fs", googleFs, "Admob", 1.0, "platform_id" to "cd_fs"),
                options = JSONObject().put("isDisable", true))
            val helper = start("rewardedvideo_0" to rv, "fullscreen_0" to fs)
            assertTrue(helper.placements.isEmpty())
            assertTrue(loaded.isEmpty())
        } finally {
            DataTransferStation.contextData.isRewardedVideoDisabled = false
        }
    }

    @Test
    fun anAdmobFillDropsCheaperQueuedAdmobUnitsButKeepsOtherNetworks() {
        // Units run from 3.0 down to 1.0; once q_g3 fills, q_g2 is expected neither to load nor to
        // fail, while the cheaper Facebook unit still loads.
        start("fullscreen_0" to placement(
            unit("q_g3", googleFs, "Admob", 3.0, "platform_id" to "q_g3"),
            unit("q_g2", googleFs, "Admob", 2.0, "platform_id" to "q_g2"),
            unit("q_fb1", facebookFs, "Facebook", 1.0, "platform_placement_id" to "q_fb1")
        ))
        assertEquals(listOf("q_g3", "q_fb1"), loaded.map { it.unitId })
        // The dropped Admob unit produces no failure report.
        assertTrue(failed.isEmpty())
    }

    @Test
    fun theCountGroupCachesAUnitUpToItsLimitAndRefillsAfterAShow() {
        // The count group names c_g with a limit of 2 and an interval of 1000; with slot = null,
        // only the count group drives loading.
        val config = placement(unit("c_g", googleFs, "Admob", 1.0, "platform_id" to "c_g"), slot = null)
            .put("count_group", JSONObject().put("ids", org.json.JSONArray().put("c_g")).put("limit", 2).put("interval", 1000))
        val helper = start("fullscreen_0" to config)
        idle(5000)
        // After five seconds exactly two ads are held, so loading stops at the limit.
        assertEquals(2, loaded.size)

        // Showing one frees a place under the limit, and a third load follows in the same idle.
        helper.show("c", null, DGAdType.Interstitial, loaded[0].transactionId)
        idle()
        assertEquals(3, loaded.size)
        assertEquals(listOf("displayed", "hidden:c"), shown)
    }

    @Test
    fun pauseHoldsTheStartAndASlotsWaitWhichResumeContinues() {
        val config = placement(unit("p_g", googleFs, "Admob", 1.0, "platform_id" to "p_g"),
            slot = JSONObject().put("start", 5000))
        // pause runs inside beforeIdle, before the looper turns, so the queued start finds the
        // helper paused.
        val helper = start("fullscreen_0" to config) { it.pause() }
        // AdMob is up but InHouse is paused: nothing starts until resume.
        assertTrue(helper.initialized)
        assertFalse(helper.started)
        helper.resume()
        assertTrue(helper.started)

        // Worked timing for the 5000 ms slot start: 2000 ms pass before pause, the 10 s while
        // paused do not count, and 2900 ms after resume make 4900, still short; the next 200 ms
        // reach 5100, so only unpaused time counts.
        idle(2000)
        helper.pause()
        idle(10_000)
        assertTrue(loaded.isEmpty())
        helper.resume()
        idle(2900)
        assertTrue(loaded.isEmpty())
        idle(200)
        assertEquals(listOf("p_g"), loaded.map { it.unitId })
    }

    @Test
    fun failuresAreReportedByErrorName() {
        // The mapper is checked directly for three codes before the names turn up in
        // onAdLoadFailed.
        assertEquals(AdErrorCode.NETWORK_ERROR, AdErrorMapper.fromErrorCode(1000))
        assertEquals(AdErrorCode.NO_FILL, AdErrorMapper.fromErrorCode(1001))
        assertEquals(AdErrorCode.INTERNAL_ERROR, AdErrorMapper.fromErrorCode(2001))

        // The e_nofill placement is expected to answer no fill; e_g has no platform_id and fails
        // as a configuration error.
        val helper = start("fullscreen_0" to placement(
            unit("e_fb", facebookFs, "Facebook", 2.0, "platform_placement_id" to "e_nofill"),
            unit("e_g", googleFs, "Admob", 1.0)
        ))
        // Errors arrive as the enum name, not as a numeric code.
        assertEquals(mapOf("e_fb" to "NO_FILL", "e_g" to "ADAPTER_CONFIGURATION_ERROR"), failed)

        // A show needs the transaction id of a cached InHouse ad.
        helper.show("x", null, DGAdType.Interstitial, null)
        helper.show("x", null, DGAdType.Interstitial, "unknown")
        assertEquals(listOf("displayFailed:Interstitial", "displayFailed:Interstitial"), shown)
    }
}
