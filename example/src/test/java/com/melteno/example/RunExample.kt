/*
 * Runs the SDK inside a Robolectric activity, points it at a local ConfigServer that serves a
 * directory of config files, and prints each step to stdout. Settings go into
 * DataTransferStation.settings before DGAdSDK.init, because the config request reads them when it
 * starts. The test drives Robolectric's main looper by hand: work that DGAdHandler posts runs only
 * while runFor idles the looper. It ends by printing ad counts and the contents of TA.tracked and
 * TA.userSets.
 */
package com.melteno.example

import android.app.Activity
import android.os.Looper
import com.melteno.configserver.ConfigServer
import com.melteno.googlead.common.DGAdSDK
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.griffin.GriffinTactic
import com.melteno.sdk.TA
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.nio.file.Paths
import java.time.Duration

/**
 * The example host: an Activity under Robolectric that starts the SDK and prints what it sees.
 * Settings come from -Dexample.country, -Dexample.channelSource, -Dexample.insId, -Dexample.installHours;
 * the config server stand-in serves the files of -Dexample.configDir.
 */
@RunWith(RobolectricTestRunner::class)
class RunExample {
    /**
     * Reads the system property example.<name>. An empty value counts as unset, so
     * -Dexample.country= still yields the default "US".
     */
    private fun arg(name: String, default: String) = System.getProperty("example.$name")?.takeIf { it.isNotEmpty() } ?: default

    /**
     * Advances the main-looper clock by the given seconds and runs every task due by then.
     * runFor(0) runs only the tasks already due and does not move the clock.
     */
    private fun runFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Prints each SDK callback with a [host] prefix. DGAdSDK.init adds it to DGAdHandler's
     * dispatching listener.
     */
    private val listener = object : DGAdManagerListener {
        override fun onSdkInitStart(name: String) = println("[host] onSdkInitStart $name")
        override fun onSdkInitComplete(name: String) = println("[host] onSdkInitComplete $name")
        override fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) = println("[host] onAdStartLoad $dgAdType $dgAdMediation")
        override fun onAdLoaded(adInfo: DGAdInfo) = println("[host] onAdLoaded $adInfo")
        override fun onAdDisplayed(adInfo: DGAdInfo) = println("[host] onAdDisplayed $adInfo")
        override fun onAdLoadFailed(unitId: String, error: String) = println("[host] onAdLoadFailed $unitId $error")
        override fun onBidResponse(adInfo: DGAdInfo) = println("[host] onBidResponse $adInfo")
        override fun onBidResponseFailure(adInfo: DGAdInfo) = println("[host] onBidResponseFailure $adInfo")
        override fun onAdDisplayFailed(adInfo: DGAdInfo) = println("[host] onAdDisplayFailed $adInfo")
        override fun onAdClicked(adInfo: DGAdInfo) = println("[host] onAdClicked $adInfo")
        override fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward) = println("[host] onUserRewarded ${reward.label} ${reward.amount} $adInfo")
        override fun onAdHidden(adInfo: DGAdInfo) = println("[host] onAdHidden $adInfo revenue=${adInfo.revenue}")
        override fun onRewardedVideoStarted(adInfo: DGAdInfo) = println("[host] onRewardedVideoStarted $adInfo")
        override fun onRewardedVideoCompleted(adInfo: DGAdInfo) = println("[host] onRewardedVideoCompleted $adInfo")
    }

    @Test
    fun run() {
        ShadowLog.stream = System.out // the SDK's own log lines, as logcat would show them
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // use closes the server when the block ends, whether it ends normally or by an exception.
        ConfigServer(Paths.get(arg("configDir", "src/main/assets/ad_config"))).use { server ->
            DataTransferStation.settings.apply {
                countryCode = arg("country", "US")
                channelSource = arg("channelSource", "organic")
                insId = arg("insId", "example_ins")
                // toInt throws NumberFormatException for a non-integer value, which fails the test
                // before init.
                installHours = arg("installHours", "24").toInt()
                // A non-empty configUrl replaces the URL that NewDGAdJson would otherwise request.
                configUrl = server.url()
            }
            // DGAdSDK.init builds GriffinTactic reflectively, and the cast gives access to the
            // fields read below.
            val manager = DGAdSDK.init(activity, listener) as GriffinTactic
            // The config result is posted to the main looper from a background thread. Each pass
            // therefore sleeps 20 ms for that thread and then runs the due looper tasks. After 10
            // 000 ms the loop gives up, and the prints below show null.
            val end = System.currentTimeMillis() + 10_000
            while (manager.globalConfigParse == null && System.currentTimeMillis() < end) {
                Thread.sleep(20)
                runFor(0)
            }
            println("[host] config request to ${server.url()} with ${server.lastParams()}")
            println("[host] mediations in the config: ${manager.globalConfigParse?.getMediation()}")
            println("[host] mediation manager created: ${manager.mediationManager != null}")
            // Lets 30 seconds of delayed looper work run before the ready ads are counted.
            runFor(30)
            // Null grade and platform masks mean no filtering.
            for (type in listOf(DGAdType.Interstitial, DGAdType.RewardedVideo)) {
                println("[host] $type countAd=${manager.countAd(type, null, null)} isAdReady=${manager.isAdReady(type, null, null)}")
            }
            println("[host] show Interstitial")
            manager.showAd("example_fs", DGAdType.Interstitial, null)
            runFor(5)
            println("[host] show RewardedVideo")
            manager.showAd("example_rv", DGAdType.RewardedVideo, null)
            runFor(5)
            println("[host] show, move and hide the banner")
            manager.showAd("example_banner", DGAdType.Banner, null)
            runFor(5)
            manager.setBannerPosition(true)
            manager.hideBanner()
            println("[host] pause and resume")
            // pause sets the shared isPaused flag and resume clears it; each call also forwards to
            // the manager.
            DGAdSDK.pause()
            DGAdSDK.resume()
            runFor(30)
            for (type in listOf(DGAdType.Interstitial, DGAdType.RewardedVideo)) {
                println("[host] $type countAd=${manager.countAd(type, null, null)}")
            }
            // Prints the first two elements of each tracked entry.
            TA.tracked.forEach { println("[host] TA received event ${it[0]} ${it[1]}") }
            TA.userSets.forEach { println("[host] TA received user properties $it") }
        }
    }
}
