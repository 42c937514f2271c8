/*
 * Wires the ad event pipeline to TA on first init. It installs one DGAdTAReporter as the direct
 * reporter for both generic and request-cache events, registers the router bridge and an ad
 * lifecycle listener, and hands user property updates to the lifetime-value tracker. Every send is
 * gated by one remote config boolean that defaults to false. Ad load and full-screen display
 * callbacks post a task that sends the "ad_request_cache" JSON stored in the ad's extras. When
 * that send succeeds, the algo02 handler is notified.
 */
package com.melteno.googlead.event.ta

import android.content.Context
import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdRemoteConfig
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.event.algo02.DGAdAlgo02RouterHandler
import com.melteno.googlead.event.requestcache.DGAdRequestCacheReporter
import com.melteno.googlead.event.requestcache.DGAdRequestCacheTracker
import com.melteno.googlead.event.router.DGAdEventReporter
import com.melteno.googlead.event.router.DGAdEventRouterBridge
import com.melteno.googlead.event.userproperty.DGAdLifetimeValueTracker
import com.melteno.sdk.TA
import org.json.JSONObject

object DGAdTAHelper {
    private const val TAG = "DGAdTA"
    /**
     * Remote config key for the master switch; when the key is absent, nothing is sent.
     */
    private const val IS_SEND_TA_EVENT = "is_send_ad_ta_event"

    private var initialized = false

    /**
     * The reporter is shared: the reporters set up in init and the extras-based request-cache send
     * all go through it.
     */
    private val reporter = DGAdTAReporter(
        shouldSend = ::isNeedSend,
        track = ::trackWithTA
    )

    @JvmStatic
    fun init(context: Context) {
        // Makes init run once; the flag is set only after every registration below has finished.
        if (initialized) return
        DGAdRequestCacheTracker.initialize(context)
        // The direct reporters are installed before the router bridge registers, so events routed
        // to DGAdEventReporter can find a reporter to send to.
        DGAdEventReporter.setDirectReporter(reporter::trackEvent)
        DGAdRequestCacheReporter.setDirectReporter(reporter::trackEvent)
        DGAdAlgo02RouterHandler.initialize(context)
        DGAdEventRouterBridge.register()
        DGAdHandler.adManagerListener.add(adManagerListener)
        DGAdLifetimeValueTracker.initialize(context, ::userSetWithTA)
        initialized = true
        DGAdLog.d(TAG, "init register 通用事件通道，发送受线上开关控制")
    }

    /**
     * onRequestCacheReported runs only when the event was actually tracked. It does not run when
     * the switch is off, the extras JSON is missing or blank, or tracking failed.
     */
    private fun sendAdRequestCache(adInfo: DGAdInfo) {
        if (reporter.trackEventFromExtras(adInfo, "ad_request_cache")) {
            DGAdAlgo02RouterHandler.onRequestCacheReported(adInfo)
        }
    }

    /**
     * Uses the same master switch as events. It returns false when the switch is off or the call
     * throws.
     */
    private fun userSetWithTA(properties: Map<String, Double>): Boolean {
        if (!isTotalSwitchEnabled()) return false
        return try {
            TA.userSet(JSONObject(properties).toString())
            true
        } catch (e: Exception) {
            DGAdLog.e(TAG, "user_set failed: ${e.message.orEmpty()}")
            false
        }
    }

    private fun isTotalSwitchEnabled(): Boolean {
        return DGAdRemoteConfig.getInstance().getBoolForKey(IS_SEND_TA_EVENT, false)
    }

    /**
     * TA.track's outcome is not checked, so only an exception can make a send count as failed.
     */
    private fun trackWithTA(eventName: String, paramsJson: String): Boolean {
        TA.track(eventName, paramsJson)
        return true
    }

    /**
     * The decision comes only from the master switch and is the same for every event name.
     */
    internal fun isNeedSend(eventName: String): Boolean {
        return isTotalSwitchEnabled()
    }

    private fun postAdRequestCache(adInfo: DGAdInfo) {
        // Posts the send through DGAdHandler.postInMain with a zero delay, so it does not run
        // inside the listener callback.
        DGAdHandler.postInMain({ sendAdRequestCache(adInfo) }, 0L)
    }

    private val adManagerListener = object : DGAdManagerListener {
        override fun onSdkInitStart(name: String) {}

        override fun onSdkInitComplete(name: String) {}

        override fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) {}

        override fun onAdLoaded(adInfo: DGAdInfo) {
            // Every loaded ad sends the request-cache event.
            postAdRequestCache(adInfo)
        }

        override fun onAdDisplayed(adInfo: DGAdInfo) {
            // Full-screen ads send again when displayed, so they can report both at load and at
            // display; ads with a null type are skipped.
            if (adInfo.adType?.isFullScreenAd() == true) {
                postAdRequestCache(adInfo)
            }
        }

        override fun onAdLoadFailed(unitId: String, error: String) {}

        override fun onBidResponse(adInfo: DGAdInfo) {}

        override fun onBidResponseFailure(adInfo: DGAdInfo) {}

        override fun onAdDisplayFailed(adInfo: DGAdInfo) {}

        override fun onAdClicked(adInfo: DGAdInfo) {}

        override fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward) {}

        override fun onAdHidden(adInfo: DGAdInfo) {}

        override fun onRewardedVideoStarted(adInfo: DGAdInfo) {}

        override fun onRewardedVideoCompleted(adInfo: DGAdInfo) {}
    }
}
