/*
 * Runs one plain MAX ad unit for an ad type. The start method builds either a MaxAdView banner or
 * a MaxFullScreenUnit, then requests the first load. Banners are handled here through the
 * MaxAdViewAdListener callbacks, which fill loadedAd and loadedInfo. Full-screen ads hand load and
 * show to the unit, and unitCallback feeds results back into the retry counter and reloads after
 * each show. Failed or blocked loads go through scheduleRetry, which posts retryRunnable on the
 * main thread after a growing delay.
 */
package com.melteno.strategy.max.obf

import android.app.Activity
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.applovin.impl.mediation.MediationServiceImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdRevenueListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.ads.MaxAdView
import com.melteno.googlead.common.model.DGAdGlobalPriceGradeResolver
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.strategy.max.MaxBannerAttachGuard
import com.melteno.strategy.max.view.DGAdBannerView

import org.json.JSONObject

import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * 没有算法 placement 的广告类型使用的普通 MAX 广告（插屏、激励视频或 Banner）。
 * 同时只持有一条广告；加载失败按退避重试；加载、展示与收益经 DGAdHandler.adManagerListener 上报。
 * 插屏与激励视频的加载、展示与回调由 MaxFullScreenUnit 处理，这里只决定何时加载。
 */
class FallbackAd(
    private val activity: Activity,
    private val adType: DGAdType,
    private val adUnitId: String,
    globalConfig: JSONObject?,
) : MaxAdViewAdListener, MaxAdRevenueListener {
    /**
     * Turns an eCPM into a DGAdGrade; used for banner loads here and, through the lambda in start,
     * by the full-screen unit.
     */
    private val gradeResolver = DGAdGlobalPriceGradeResolver(globalConfig)
    // 插屏与激励视频
    private var unit: MaxFullScreenUnit? = null
    private var adView: MaxAdView? = null
    // Banner：DGAdBannerView 定位在铺满内容区的 RelativeLayout 中
    private var bannerLayer: RelativeLayout? = null
    private var bannerView: DGAdBannerView? = null
    /**
     * Passed only to MaxBannerAttachGuard.handleFailure when attaching the banner throws.
     */
    internal var mediationService = MediationServiceImpl()

    private var loadedAd: MaxAd? = null
    private var loadedInfo: DGAdInfo? = null
    /**
     * Set by showBanner and cleared on hide or attach failure. While it is set, a banner that
     * finishes loading is reported as displayed at once.
     */
    private var bannerToken: String? = null
    private var loading = false
    private var paused = false
    /**
     * Records a load asked for while paused, so resume can run it.
     */
    private var pendingLoad = false
    private var disabled = false
    /**
     * Counts failures since the last good load; it drives the back-off delay.
     */
    private var retryAttempt = 0
    /**
     * A single instance, so disable can hand the same object to cancelRunnable and drop a pending
     * retry.
     */
    private val retryRunnable = Runnable { load() }

    // 插屏与激励视频：加载失败按退避重试，展示结束（关闭或展示失败）后重新加载
    private val unitCallback = object : MaxFullScreenUnit.Callback {
        override fun onLoaded(unit: MaxFullScreenUnit, info: DGAdInfo) {
            retryAttempt = 0
        }

        override fun onLoadFailed(unit: MaxFullScreenUnit) = scheduleRetry()

        // The unit already cleared its loadedInfo in show, so its own load guard lets this request
        // through after either a close or a failed show.
        override fun onClosed(unit: MaxFullScreenUnit, info: DGAdInfo, failed: Boolean) = load()
    }

    fun start() {
        if (adType == DGAdType.Banner) {
            // This view reports to this object, so the onAd* overrides below serve only the
            // banner.
            val view = MaxAdView(adUnitId, activity).also {
                it.setListener(this)
                it.setRevenueListener(this)
            }
            adView = view
            bannerView = DGAdBannerView(activity).also { it.addView(view) }
            // The layer is built now but joins the window only when showBanner attaches it.
            bannerLayer = RelativeLayout(activity).also { it.addView(bannerView) }
        } else {
            unit = MaxFullScreenUnit(activity, adType, adUnitId, { gradeResolver.resolve(adType, it) }, unitCallback)
        }
        load()
    }

    // 已有广告（Banner 加载后由 SDK 自行刷新；插屏与激励视频由 MaxFullScreenUnit 检查）或正在加载时不再请求；
    // 暂停中记下，resume 后加载
    private fun load() {
        if (disabled || loading || loadedInfo != null) return
        if (paused) {
            pendingLoad = true
            DGAdLog.d(TAG, "Max ${adType.name} 已暂停，延迟加载")
            return
        }
        pendingLoad = false
        // Full-screen: the unit keeps its own loading flag and reports onAdStartLoad itself, so
        // the banner bookkeeping below is skipped.
        unit?.let {
            it.load()
            return
        }
        // Set before the request, so retries or resumes return early until onAdLoaded or
        // onAdLoadFailed clears it.
        loading = true
        DGAdHandler.adManagerListener.onAdStartLoad(adType, "Max")
        adView?.loadAd()
    }

    fun pause() {
        paused = true
    }

    fun resume() {
        paused = false
        // Only a load that the pause held back is replayed; resuming starts no extra request.
        if (pendingLoad) load()
    }

    fun disable() {
        disabled = true
        // load also returns at once once disabled, so any retry posted later ends there.
        DGAdHandler.cancelRunnable(retryRunnable)
        if (adType == DGAdType.Banner) hideBanner()
    }

    fun show(token: String, adPlatform: Long?, transactionId: String?) {
        if (adType == DGAdType.Banner) {
            showBanner(token)
            return
        }
        // The log covers a unit with no loaded ad, an ad the SDK reports not ready, and a missing
        // unit.
        if (unit?.show(token) != true) DGAdLog.e(TAG, "Max ${adType.name} 没有可展示的广告, transactionId=$transactionId")
    }

    private fun showBanner(token: String) {
        bannerToken = token
        // Attach to the activity's content view only once; a later show with the layer in place
        // just updates the token.
        if (bannerLayer?.parent == null) activity.findViewById<ViewGroup>(android.R.id.content)?.let(::attach)
        // 尚未加载时，加载成功后再上报展示
        loadedInfo?.let { reportBannerDisplayed(it) }
    }

    private fun reportBannerDisplayed(info: DGAdInfo) {
        // Stamps the token from show on the info, tying the display report to that show request.
        info.token = bannerToken
        DGAdHandler.adManagerListener.onAdDisplayed(info)
    }

    /**
     * 挂载 Banner；挂载时 MAX Banner 的已知 NPE 交给 MaxBannerAttachGuard，未被处理时照常抛出。
     */
    internal fun attach(parent: ViewGroup) {
        val layer = bannerLayer ?: return
        try {
            // MATCH_PARENT makes the layer cover the content area, so setBannerPosition can place
            // DGAdBannerView at top or bottom.
            parent.addView(layer, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        } catch (e: NullPointerException) {
            // With no loaded ad the guard has nothing to act on, so the exception propagates.
            val ad = loadedAd ?: throw e
            if (!MaxBannerAttachGuard.handleFailure(parent, ad, this, e, mediationService)) throw e
        }
    }

    fun hideBanner() {
        val layer = bannerLayer ?: return
        // When the layer is not attached there is nothing to remove and no onAdHidden report.
        val parent = layer.parent as? ViewGroup ?: return
        parent.removeView(layer)
        // With the token gone, a later load is not reported as displayed until show runs again.
        bannerToken = null
        loadedInfo?.let { DGAdHandler.adManagerListener.onAdHidden(it) }
    }

    fun setBannerPosition(isTop: Boolean) {
        bannerView?.setPosition(isTop)
    }

    // 以下为 Banner 的回调
    override fun onAdLoaded(ad: MaxAd) {
        loading = false
        // FunctionClose 屏蔽的渠道：不使用这次填充，稍后重新请求
        if (AdapterRegistry.isBlocked(adType, ad.networkName, ad.networkPlacement)) {
            DGAdLog.d(TAG, "Max ${adType.name} 渠道已屏蔽, network=${ad.networkName}, placement=${ad.networkPlacement}")
            // The blocked fill is not stored and the counter grows, so repeated blocked fills back
            // off like errors.
            scheduleRetry()
            return
        }
        retryAttempt = 0
        // MAX revenue is per impression; times 1000 it is the eCPM that picks the grade, e.g.
        // 0.0025 USD gives 2.5.
        val info = ad.toDGAdInfo(adType, gradeResolver.resolve(adType, ad.revenue * 1000))
        DGAdLog.d(TAG, "Max ${adType.name} 加载成功: $info")
        loadedAd = ad
        // From here on load does nothing until a display failure clears loadedInfo.
        loadedInfo = info
        DGAdHandler.adManagerListener.onAdLoaded(info)
        if (bannerToken != null) reportBannerDisplayed(info)
    }

    override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
        // Cleared first so the retry posted below can start a new request.
        loading = false
        DGAdLog.e(TAG, "Max ${adType.name} 加载失败: $adUnitId, code=${error.code}, ${error.message}")
        DGAdHandler.adManagerListener.onAdLoadFailed(adUnitId, "${error.code}: ${error.message}")
        scheduleRetry()
    }

    // 指数退避，最少 6 秒，最多 64 秒；配置 disable_auto_retry 时不重试
    private fun scheduleRetry() {
        // With no config held in ConfigHolder, the comparison is false and retries stay on.
        if (ConfigHolder.config?.json?.optBoolean("disable_auto_retry") == true) return
        // Delay in seconds: attempt 1 gives 2^1 = 2, raised to 6; attempt 3 gives 8. From attempt
        // 6 on, the exponent is capped, so the delay stays 64.
        retryAttempt++
        val delaySeconds = max(6.0, 2.0.pow(min(6, retryAttempt))).toLong()
        DGAdLog.d(TAG, "Max ${adType.name} ${delaySeconds}s 后重试")
        DGAdHandler.postInMain(retryRunnable, TimeUnit.SECONDS.toMillis(delaySeconds))
    }

    // Banner 的展示在 show 或随后的加载成功时上报
    override fun onAdDisplayed(ad: MaxAd) = Unit

    // 当前广告记下实际收益
    override fun onAdRevenuePaid(ad: MaxAd) {
        // Revenue goes only onto the currently loaded banner's info; with none loaded it is
        // dropped. The ecpm is revenue times 1000.
        val info = loadedInfo ?: return
        info.revenue = ad.revenue
        info.ecpm = ad.revenue * 1000
        DGAdLog.d(TAG, "Max ${adType.name} 收益: ${ad.revenue} USD, transactionId=${info.transactionId}")
    }

    override fun onAdClicked(ad: MaxAd) {
        loadedInfo?.let { DGAdHandler.adManagerListener.onAdClicked(it) }
    }

    /**
     * Banner hiding is reported by hideBanner, not by this SDK callback.
     */
    override fun onAdHidden(ad: MaxAd) = Unit

    override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
        DGAdLog.e(TAG, "Max ${adType.name} 展示失败: code=${error.code}, ${error.message}")
        // Without a loaded ad there is nothing to report or reset.
        val info = loadedInfo ?: return
        // 挂载失败的广告已被销毁：撤下 Banner，重新加载
        if (MaxBannerAttachGuard.isAttachFailure(error)) {
            (bannerLayer?.parent as? ViewGroup)?.removeView(bannerLayer)
            // Dropped so the reloaded banner is not reported as displayed without a new show call.
            bannerToken = null
        }
        // Clearing both lets the load below pass its loadedInfo guard.
        loadedInfo = null
        loadedAd = null
        DGAdHandler.adManagerListener.onAdDisplayFailed(info)
        load()
    }

    private companion object {
        const val TAG = "MaxHelper"
    }
}
