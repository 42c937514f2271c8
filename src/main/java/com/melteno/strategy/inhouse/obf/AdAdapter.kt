/*
 * Drives one network adapter, created by reflection from a unit's config, through a single load
 * and show. load stores onResult, and one shared listener turns the adapter's events into a single
 * load result, into DGAdInfo reports to DGAdHandler.adManagerListener, or into removal from
 * AdCache. The loaded and showing flags decide how a failure is read. After a close or a show
 * failure, showDone clears the placement's adapter and destroys this one.
 */
package com.melteno.strategy.inhouse.obf

import android.content.Context
import android.os.Bundle
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import org.json.JSONObject
import java.util.UUID

/**
 * One ad of a configured unit: the network adapter named by the unit's "class", loaded once and
 * shown once. Its show events go to DGAdHandler.adManagerListener.
 */
class AdAdapter(
    private val placement: Placement,
    val unit: JSONObject,
    private val price: Double,
    private val extras: HashMap<String, String>
) {
    val adType: DGAdType = placement.adType
    val unitId: String = unit.optString("id")
    /**
     * The cache key is the unit id, so AdCache groups adapters of the same unit together.
     */
    val cacheKey = unitId
    /**
     * A missing or unknown platform name falls back to Unknown; a successful load may replace it
     * with the platform the adapter reports.
     */
    var platform = DGAdPlatform.entries.firstOrNull { it.name == unit.optString("platform") } ?: DGAdPlatform.Unknown
    private val grade = DGAdGrade.entries.firstOrNull { it.name == unit.optString("grade") } ?: DGAdGrade.Unknown
    /**
     * Set once per instance, so every DGAdInfo from this adapter carries the same transactionId.
     */
    private val transactionId = UUID.randomUUID().toString()
    private var loadTime: Long? = null
    private var responseExtras: Bundle? = null
    private var loaded = false
    private var showing = false
    private var onLoad: ((Boolean, String) -> Unit)? = null

    /**
     * The configured class needs a no-argument constructor; a wrong name throws while this object
     * is built.
     */
    @Suppress("UNCHECKED_CAST")
    private val ad = Class.forName(unit.optString("class")).getDeclaredConstructor()
        .newInstance() as BaseAdapter<InterstitialAdapterListener>

    fun getPrice() = price

    /**
     * Built anew on each call, so it reflects the latest platform, load time and response extras.
     */
    fun getAdInfo() = DGAdInfo(
        dgAdPlatform = platform,
        dgAdType = adType,
        dgAdGrade = grade,
        dgAdPrice = price,
        dgCostPrice = price / 1000,
        dgAdUnitId = unitId,
        dgNetworkAdUnitId = ad.resolvePlacementId(extras),
        dgAdMedian = DGAdMedian.InHouse,
        transactionId = transactionId,
        dgLoadTime = loadTime,
        responseExtras = responseExtras,
        token = placement.token
    )

    /** onResult gets (filled, error) once; error is an AdErrorCode name. */
    fun load(context: Context?, onResult: (Boolean, String) -> Unit) {
        // A second load replaces the earlier callback, and that earlier callback then never fires.
        onLoad = onResult
        ad.loadAd(context, listener, extras)
    }

    fun show() {
        showing = true
        ad.showAd()
    }

    fun destroy() {
        onLoad = null
        ad.destroy()
    }

    private fun loadDone(filled: Boolean, error: String) {
        // Clearing onLoad makes the result fire at most once, so later or repeated events are
        // dropped.
        val result = onLoad ?: return
        onLoad = null
        result(filled, error)
    }

    private fun showDone() {
        showing = false
        placement.setAdapter(null)
        destroy()
    }

    /**
     * Declared as the rewarded listener type so the reward and completion callbacks exist. It is
     * handed to loadAd as an InterstitialAdapterListener.
     */
    private val listener = object : RewardedVideoAdapterListener() {
        override fun onAdLoaded(source: InterstitialAdapterListener) {
            // Keeps the configured platform when the source reports none.
            platform = source.adPlatform ?: platform
            responseExtras = source.loadedData
            loadTime = System.currentTimeMillis()
            loaded = true
            loadDone(true, "")
        }

        override fun onAdFailed(source: InterstitialAdapterListener, code: AdErrorCode) {
            // Before a fill, a failure is the load result; during a show it becomes a display
            // failure.
            when {
                !loaded -> loadDone(false, code.name)
                showing -> onAdUnavailable(this, code)
                else -> {
                    // A cached ad that fails (e.g. expired) leaves the cache.
                    DGAdLog.d("AdAdapter", "$unitId 缓存失效: $code")
                    // this@AdAdapter names the wrapper, because plain this is the listener here.
                    AdCache.getInstance().remove(this@AdAdapter)
                    destroy()
                }
            }
        }

        override fun onAdShowStart(source: InterstitialAdapterListener) {
            DGAdHandler.adManagerListener.onAdDisplayed(getAdInfo())
            // Rewarded video also reports that playback started, after the displayed event.
            if (adType == DGAdType.RewardedVideo) {
                DGAdHandler.adManagerListener.onRewardedVideoStarted(getAdInfo())
            }
        }

        override fun onAdImpression(source: InterstitialAdapterListener) {
            DGAdLog.d("AdAdapter", "$unitId impression")
        }

        override fun onAdClicked(source: InterstitialAdapterListener) {
            DGAdHandler.adManagerListener.onAdClicked(getAdInfo())
        }

        override fun onAdClosed(source: InterstitialAdapterListener) {
            DGAdHandler.adManagerListener.onAdHidden(getAdInfo())
            // The hidden event is sent before the adapter is detached and destroyed.
            showDone()
        }

        override fun onAdRewarded(source: RewardedVideoAdapterListener, reward: DGAdReward) {
            DGAdHandler.adManagerListener.onUserRewarded(getAdInfo(), reward)
        }

        override fun onAdCompleted(source: RewardedVideoAdapterListener) {
            DGAdHandler.adManagerListener.onRewardedVideoCompleted(getAdInfo())
        }

        override fun onAdUnavailable(source: RewardedVideoAdapterListener, code: AdErrorCode) {
            DGAdLog.e("AdAdapter", "$unitId 展示失败: $code")
            DGAdHandler.adManagerListener.onAdDisplayFailed(getAdInfo())
            showDone()
        }
    }
}
