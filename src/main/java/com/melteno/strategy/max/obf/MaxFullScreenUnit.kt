/*
 * Wraps one MAX interstitial or rewarded ad object, chosen by adType, and listens to it. A loaded
 * ad moves from loadedInfo to showingInfo. load fills loadedInfo; show moves it to showingInfo and
 * starts the SDK show. The hidden or display-failed callback then clears showingInfo and calls the
 * owner's onClosed. Display, reward, revenue and click callbacks act only while showingInfo is
 * set, and the unit never retries a load by itself.
 */
package com.melteno.strategy.max.obf

import android.app.Activity

import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.target.AdTargetSnapshotCollector
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog

import java.util.UUID

/**
 * 一个 MAX 全屏广告位（插屏或激励视频），FallbackAd 与 DynamicMax 算法 placement 共用：同时只持有一条广告，加载、
 * 展示、奖励与收益经 DGAdHandler.adManagerListener 上报；何时加载由持有者决定，结果回调给它。
 */
internal class MaxFullScreenUnit(
    activity: Activity,
    private val adType: DGAdType,
    val adUnitId: String,
    private val grade: (Double) -> DGAdGrade,
    private val callback: Callback,
) : MaxRewardedAdListener, MaxAdRevenueListener {
    interface Callback {
        /** 在上报 onAdLoaded 之前调用，placement 可在此补充 info。 */
        fun onLoaded(unit: MaxFullScreenUnit, info: DGAdInfo)
        fun onLoadFailed(unit: MaxFullScreenUnit)
        fun onDisplayed(unit: MaxFullScreenUnit, info: DGAdInfo) {}
        /** 展示结束（关闭或展示失败）。 */
        fun onClosed(unit: MaxFullScreenUnit, info: DGAdInfo, failed: Boolean) {}
    }

    /**
     * Only the object matching adType is created, so each paired ?. call below reaches a single
     * SDK object.
     */
    private val interstitialAd = if (adType == DGAdType.Interstitial) MaxInterstitialAd(adUnitId, activity) else null
    private val rewardedAd = if (adType == DGAdType.RewardedVideo) MaxRewardedAd.getInstance(adUnitId, activity) else null
    /**
     * Set only by a successful, unblocked load; cleared by show or discard.
     */
    var loadedInfo: DGAdInfo? = null
        private set
    /**
     * The info of the ad on screen; callbacks arriving without it are ignored.
     */
    private var showingInfo: DGAdInfo? = null
    private var loading = false

    init {
        interstitialAd?.setListener(this)
        interstitialAd?.setRevenueListener(this)
        rewardedAd?.setListener(this)
        rewardedAd?.setRevenueListener(this)
    }

    // 已有广告或正在加载时不再请求
    fun load(): Boolean {
        if (loading || loadedInfo != null) return false
        // Cleared in onAdLoaded or onAdLoadFailed; until then further calls return false.
        loading = true
        DGAdHandler.adManagerListener.onAdStartLoad(adType, "Max")
        interstitialAd?.loadAd()
        rewardedAd?.loadAd()
        return true
    }

    fun show(token: String): Boolean {
        val info = loadedInfo ?: return false
        // For a rewarded unit interstitialAd is null, so the elvis falls through to rewardedAd.
        // Any value but true refuses the show and keeps the loaded ad.
        if ((interstitialAd?.isReady ?: rewardedAd?.isReady) != true) return false
        info.token = token
        showingInfo = info
        // Cleared before the show starts, so the owner can load the next ad while this one is on
        // screen.
        loadedInfo = null
        interstitialAd?.showAd()
        rewardedAd?.showAd()
        return true
    }

    /** 丢弃已加载的广告（统一缓存已使它失效），之后可重新加载。 */
    fun discard() {
        // Only the bookkeeping is cleared, which lets load's guard pass on the next call.
        loadedInfo = null
    }

    override fun onAdLoaded(ad: MaxAd) {
        loading = false
        // FunctionClose 屏蔽的渠道：不使用这次填充，按失败处理
        if (AdapterRegistry.isBlocked(adType, ad.networkName, ad.networkPlacement)) {
            DGAdLog.d(TAG, "Max ${adType.name} 渠道已屏蔽, network=${ad.networkName}, placement=${ad.networkPlacement}")
            // The blocked fill is not stored and goes to the owner as a failure. Unlike a real
            // failure, no onAdLoadFailed reaches the ad manager listener.
            callback.onLoadFailed(this)
            return
        }
        // Grade comes from the eCPM, e.g. revenue 0.003 USD gives 3.0.
        val info = ad.toDGAdInfo(adType, grade(ad.revenue * 1000))
        DGAdLog.d(TAG, "Max ${adType.name} 加载成功: $info")
        loadedInfo = info
        callback.onLoaded(this, info)
        DGAdHandler.adManagerListener.onAdLoaded(info)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        loading = false
        DGAdLog.e(TAG, "Max ${adType.name} 加载失败: $adUnitId, code=${error.code}, ${error.message}")
        DGAdHandler.adManagerListener.onAdLoadFailed(adUnitId, "${error.code}: ${error.message}")
        callback.onLoadFailed(this)
    }

    override fun onAdDisplayed(ad: MaxAd) {
        // Only a show started through show() is reported; otherwise the callback is ignored.
        val info = showingInfo ?: return
        // A captured creative snapshot is only logged here; it is released on hide or display
        // failure.
        AdTargetSnapshotCollector.capture(ad)?.let { DGAdLog.d(TAG, "Max ${adType.name} 广告素材: $it") }
        DGAdHandler.adManagerListener.onAdDisplayed(info)
        callback.onDisplayed(this, info)
    }

    override fun onAdRevenuePaid(ad: MaxAd) {
        val info = showingInfo ?: return
        info.revenue = ad.revenue
        // eCPM is revenue times 1000, e.g. 0.004 USD gives 4.0.
        info.ecpm = ad.revenue * 1000
        DGAdLog.d(TAG, "Max ${adType.name} 收益: ${ad.revenue} USD, transactionId=${info.transactionId}")
    }

    override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
        val info = showingInfo ?: return
        // The MAX reward label and amount are passed on unchanged.
        DGAdHandler.adManagerListener.onUserRewarded(info, DGAdReward(reward.label, reward.amount))
    }

    override fun onAdClicked(ad: MaxAd) {
        showingInfo?.let { DGAdHandler.adManagerListener.onAdClicked(it) }
    }

    override fun onAdHidden(ad: MaxAd) {
        val info = showingInfo ?: return
        // Cleared first so a second hide or failure callback for the same ad does nothing.
        showingInfo = null
        AdTargetSnapshotCollector.release(ad)
        DGAdHandler.adManagerListener.onAdHidden(info)
        callback.onClosed(this, info, failed = false)
    }

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        DGAdLog.e(TAG, "Max ${adType.name} 展示失败: code=${error.code}, ${error.message}")
        val info = showingInfo ?: return
        showingInfo = null
        AdTargetSnapshotCollector.release(ad)
        DGAdHandler.adManagerListener.onAdDisplayFailed(info)
        // failed = true separates a failed show from a normal close; FallbackAd reloads in both
        // cases.
        callback.onClosed(this, info, failed = true)
    }

    private companion object {
        const val TAG = "MaxHelper"
    }
}

/**
 * 一条加载成功的 MAX 广告的 DGAdInfo（FallbackAd 与算法 placement 共用）。
 */
internal fun MaxAd.toDGAdInfo(adType: DGAdType, grade: DGAdGrade): DGAdInfo {
    // Picks the first DGAdPlatform other than Unknown whose name appears in the network name,
    // ignoring case. For example, a network name containing "admob" gives Admob; with no match the
    // result is Unknown.
    val platform = DGAdPlatform.entries.firstOrNull { it != DGAdPlatform.Unknown && networkName.contains(it.name, true) }
        ?: DGAdPlatform.Unknown
    // Price is the eCPM and cost the raw USD revenue. Each call makes a new random transactionId
    // and stamps the current time as the load time.
    return DGAdInfo(
        dgAdPlatform = platform,
        dgTpAdPlatformDefine = networkName,
        dgAdType = adType,
        dgAdGrade = grade,
        dgAdPrice = revenue * 1000,
        dgCostPrice = revenue,
        dgCurrency = "USD",
        dgAdUnitId = adUnitId,
        dgNetworkAdUnitId = networkPlacement,
        dgAdMedian = DGAdMedian.Max,
        transactionId = UUID.randomUUID().toString(),
        dgLoadTime = System.currentTimeMillis(),
        // 只有 Admob、GoogleAdManager、Facebook 不算第三方补充广告
        isRevenuePlatform = platform != DGAdPlatform.Admob && platform != DGAdPlatform.GoogleAdManager &&
            platform != DGAdPlatform.Facebook,
    )
}
