/*
 * Runs one ad type's Meta bidding cycle on the main thread: the Refresher calls fill, which asks
 * for a bid on a background executor and posts the result back, and a bid at or above the floor is
 * loaded into a MetaAd whose SDK callbacks lead to onLoaded or onLoadFailed. A loaded ad gets a
 * fresh transactionId, is kept in loadedAds with an expiry task and is reported to the ad manager
 * listener. show, invalidateCache and expiry take ads out of loadedAds and ask the Refresher for
 * another fill. The loading flag allows one request at a time, and released turns late callbacks
 * into no-ops.
 */
package com.melteno.strategy.meta.obf

import android.app.Activity

import com.facebook.ads.Ad
import com.facebook.ads.AdError
import com.facebook.ads.InterstitialAd
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdExtendedListener
import com.facebook.biddingkit.bidders.BidderWithNotifier
import com.facebook.biddingkit.bridge.BiddingKit
import com.facebook.biddingkit.gen.BidWithNotification
import com.facebook.biddingkit.gen.FacebookAdBidFormat
import com.facebook.biddingkit.utils.MultiAsyncTaskExecutor
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog

import java.util.UUID

/**
 * 一种广告类型的 Meta Bid 展示点：竞价 → 带出价加载 → 以 DGAdInfo 上报进统一缓存，
 * 持有的已加载广告不足 maxCache 时由 [refresher] 继续补足。
 * 广告 45 分钟未展示即过期：销毁并经 ad_cache_invalidate_router 通知统一缓存移除。
 */
internal class MetaPlacement(
    private val activity: Activity,
    private val config: ConfigParser.Config,
    private val pool: CachePool,
    private val gradeResolver: GradeResolverAdapter,
    private val configProvider: ConfigProvider,
) : Placement {
    /**
     * Not private, so a caller can pause and resume refilling; the paths that free a slot or end a
     * load ask it to schedule the next fill.
     */
    val refresher = Refresher()
    private val adType = config.adType
    private val listener = DGAdHandler.adManagerListener
    /** 已加载、尚未展示的广告，按 transactionId。 */
    private val loadedAds = LinkedHashMap<String, MetaAd>()
    /**
     * Set in fill and cleared only in onLoaded or onLoadFailed, so a second fill cannot start
     * while a bid or load is pending.
     */
    private var loading = false
    /**
     * Set once by release and never cleared; the callbacks check it before acting.
     */
    private var released = false

    override fun start() {
        BiddingKit.init(activity.applicationContext)
        // The first bid waits startDelayMs, 0 when the config has no section.
        refresher.schedule(config.startDelayMs)
    }

    /** 补一条缓存：已满、正在加载或已释放时不做事。 */
    private fun fill() {
        // A type without a config section has maxCache 0, so this returns at once and it never
        // bids.
        if (released || loading || loadedAds.size >= config.maxCache) return
        loading = true
        // The floor is fixed when the request starts: with imp 4.0 and another network's best
        // cached eCPM 6.5 it is 6.5, and with no other cached ad it stays 4.0.
        val floor = configProvider.bidFloor(pool.highestOtherEcpm(adType))
        // Any type other than rewarded video is bid as an interstitial.
        val format = if (adType == DGAdType.RewardedVideo) FacebookAdBidFormat.REWARDED_VIDEO else FacebookAdBidFormat.INTERSTITIAL
        // The app id is the part of "<appId>_<placement>" before the first underscore, so
        // "123_456" gives "123"; an id without an underscore is used whole.
        val appId = config.placementId.substringBefore('_')
        DGAdLog.d(TAG, "请求 Meta 竞价，adType=$adType, placementId=${config.placementId}, floor=$floor")
        listener.onAdStartLoad(adType, DGAdMedian.Facebook.name)
        // requestBid returns its result directly, so it runs on the executor, and onBid is posted
        // back so all state here is touched on the main thread.
        MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute {
            val bid = BidderWithNotifier(appId, config.placementId, format).requestBid()
            DGAdHandler.postInMain { onBid(bid, floor) }
        }
    }

    /**
     * A result that arrives after release is dropped, and loading is left as it was.
     */
    private fun onBid(bid: BidWithNotification?, floor: Double) {
        if (released) return
        when {
            // No bid and a bid below the floor both go through onLoadFailed, which retries after
            // retryIntervalMs; a bid of 5.0 against a floor of 6.5 fails here.
            bid == null -> onLoadFailed("no bid")
            bid.price < floor -> onLoadFailed("bid ${bid.price} below floor $floor")
            else -> MetaAd(bid.price).load(bid.payload)
        }
    }

    /**
     * loading is cleared first so the next fill can run; an ad that finishes loading after release
     * is destroyed and never reported.
     */
    private fun onLoaded(ad: MetaAd) {
        loading = false
        if (released) {
            ad.destroy()
            return
        }
        // The random transactionId is the key that show and invalidateCache later use to find this
        // ad.
        val transactionId = UUID.randomUUID().toString()
        // dgCostPrice is the eCPM divided by 1000, the price of one impression: an eCPM of 4.0
        // gives 0.004.
        val info = DGAdInfo(
            dgAdPlatform = DGAdPlatform.Facebook,
            dgTpAdPlatformDefine = DGAdPlatform.Facebook.name,
            dgAdType = adType,
            dgAdGrade = gradeResolver.resolve(adType, ad.price),
            dgAdPrice = ad.price,
            dgCostPrice = ad.price / 1000.0,
            dgPriceAccuracy = "exact",
            dgCurrency = "USD",
            dgAdUnitId = config.placementId,
            dgNetworkAdUnitId = config.placementId,
            dgAdMedian = DGAdMedian.Facebook,
            transactionId = transactionId,
            dgLoadTime = System.currentTimeMillis(),
        )
        // info must be set here: MetaAd callbacks treat a null info as "not yet loaded", which is
        // how onError tells a load failure from a display failure.
        ad.info = info
        loadedAds[transactionId] = ad
        // The expiry task is the ad's own Runnable, so show, invalidateCache and release can
        // cancel exactly this timer.
        Scheduler.post(ad.expiry, Scheduler.AD_EXPIRY_MS)
        DGAdLog.d(TAG, "Meta 广告加载成功，$info")
        listener.onAdLoaded(info)
        // Asks for another fill at once; fill returns if loadedAds has reached maxCache.
        refresher.schedule(0L)
    }

    private fun onLoadFailed(reason: String) {
        loading = false
        if (released) return
        DGAdLog.w(TAG, "Meta 加载失败，adType=$adType, reason=$reason, retryIn=${config.retryIntervalMs}ms")
        // Failure is reported with the placement id only, as no DGAdInfo exists yet.
        listener.onAdLoadFailed(config.placementId, reason)
        // Posting the same Refresher replaces any earlier pending run, so this retry delay
        // overrides a shorter one already queued.
        refresher.schedule(config.retryIntervalMs)
    }

    private fun onExpired(ad: MetaAd) {
        // MetaAd does not override equals, so this removes this exact instance; if show,
        // invalidateCache or release already took it out, nothing more happens.
        if (!loadedAds.values.remove(ad)) return
        DGAdLog.d(TAG, "Meta 广告过期，${ad.info}")
        ad.destroy()
        // The unified cache is told through the router to drop its copy, since only this class
        // knows the ad expired.
        DGRouter.setValue(DGRouterConstant.AD_CACHE_INVALIDATE_ROUTER, ad.info)
        refresher.schedule(0L)
    }

    /**
     * A null or unknown transactionId is reported as a display failure with a DGAdInfo built from
     * the type, median, transactionId and token.
     */
    override fun show(token: String, transactionId: String?) {
        val ad = transactionId?.let { loadedAds.remove(it) }
        // The expiry is cancelled before the readiness check, because the ad has left loadedAds
        // either way.
        ad?.let { Scheduler.cancel(it.expiry) }
        if (ad == null || !ad.isReady()) {
            DGAdLog.w(TAG, "Meta 广告不可展示，adType=$adType, transactionId=$transactionId")
            // An ad that is not ready is destroyed here, as nothing else holds it any more.
            ad?.destroy()
            listener.onAdDisplayFailed(
                ad?.info ?: DGAdInfo(dgAdType = adType, dgAdMedian = DGAdMedian.Facebook, transactionId = transactionId, token = token)
            )
        } else {
            // The token is attached before show so the display, click, reward and hidden callbacks
            // carry it.
            ad.info?.token = token
            ad.show()
        }
        // A fill is requested whether or not the show worked, since a slot was freed in both
        // cases.
        refresher.schedule(0L)
    }

    override fun invalidateCache(transactionId: String?) {
        // A null or unknown id does nothing; unlike expiry, the router is not told, because the
        // unified cache dropped the ad first.
        val ad = loadedAds.remove(transactionId ?: return) ?: return
        DGAdLog.d(TAG, "Meta 本地缓存随统一缓存失效，${ad.info}")
        Scheduler.cancel(ad.expiry)
        ad.destroy()
        refresher.schedule(0L)
    }

    /** 停止补量，销毁未展示的广告并让统一缓存移除它们；展示中的广告照常结束。 */
    override fun release() {
        // Set first so bids and loads still in flight see it when they return.
        released = true
        refresher.stop()
        // loadedAds is emptied before the router is told, so a call back into invalidateCache
        // during the loop finds nothing to remove.
        val ads = loadedAds.values.toList()
        loadedAds.clear()
        for (ad in ads) {
            Scheduler.cancel(ad.expiry)
            ad.destroy()
            DGRouter.setValue(DGRouterConstant.AD_CACHE_INVALIDATE_ROUTER, ad.info)
        }
    }

    /** 补量定时器：暂停期间到期的补量等到恢复时再做。 */
    inner class Refresher : Runnable {
        /**
         * While paused, schedule only records that a fill is due.
         */
        private var paused = false
        /**
         * True while a fill is owed: set by schedule, cleared by run and stop.
         */
        private var due = false

        fun schedule(delayMs: Long) {
            due = true
            // Scheduler.post cancels this Runnable first, so the newest delay wins: a pending 5000
            // ms retry followed by schedule(0) runs now.
            if (!paused) Scheduler.post(this, delayMs)
        }

        fun pause() {
            paused = true
            // due is kept, so a fill owed at pause time runs on resume.
            Scheduler.cancel(this)
        }

        fun resume() {
            paused = false
            // An owed fill runs at once on resume, whatever delay it was first given.
            if (due) Scheduler.post(this, 0L)
        }

        fun stop() {
            // Clearing due keeps a later resume from restarting the cycle after release.
            due = false
            Scheduler.cancel(this)
        }

        override fun run() {
            // due is cleared before fill, so a fill that returns early leaves nothing owed until
            // the next schedule.
            due = false
            fill()
        }
    }

    /** 一条 Meta 广告（插屏或激励视频）及其回调。 */
    private inner class MetaAd(val price: Double) : InterstitialAdListener, RewardedVideoAdExtendedListener {
        /**
         * Exactly one of these two is non-null, chosen by adType, and every method below acts on
         * whichever exists.
         */
        private val interstitial = if (adType == DGAdType.RewardedVideo) null else InterstitialAd(activity, config.placementId)
        private val rewarded = if (adType == DGAdType.RewardedVideo) RewardedVideoAd(activity, config.placementId) else null
        var info: DGAdInfo? = null
        val expiry = Runnable { onExpired(this) }

        fun load(payload: String) {
            // The bid payload is passed into the load, so the SDK serves the ad that won this bid.
            interstitial?.loadAd(interstitial.buildLoadAdConfig().withAdListener(this).withBid(payload).build())
            rewarded?.loadAd(rewarded.buildLoadAdConfig().withAdListener(this).withBid(payload).build())
        }

        /**
         * When interstitial is null the ad type is rewarded video, so rewarded is non-null on this
         * path.
         */
        fun isReady(): Boolean = interstitial?.let { it.isAdLoaded() && !it.isAdInvalidated() }
            ?: rewarded!!.let { it.isAdLoaded() && !it.isAdInvalidated() }

        fun show() {
            interstitial?.show()
            rewarded?.show()
        }

        fun destroy() {
            interstitial?.destroy()
            rewarded?.destroy()
        }

        override fun onAdLoaded(ad: Ad) = onLoaded(this)

        override fun onError(ad: Ad, adError: AdError) {
            // 加载前的错误是加载失败，加载后的是展示失败。
            val shown = info ?: return onLoadFailed("error ${adError.errorCode}")
            // A display error is only reported; the ad is not removed or destroyed here.
            listener.onAdDisplayFailed(shown)
        }

        override fun onInterstitialDisplayed(ad: Ad) {
            info?.let { listener.onAdDisplayed(it) }
        }

        override fun onLoggingImpression(ad: Ad) {
            // 激励视频没有 displayed 回调，以曝光作为展示开始。
            if (rewarded == null) return
            info?.let {
                listener.onAdDisplayed(it)
                listener.onRewardedVideoStarted(it)
            }
        }

        override fun onRewardedVideoCompleted() {
            info?.let {
                listener.onRewardedVideoCompleted(it)
                // The reward is reported right after completion as a DGAdReward built from an
                // empty string and 0.
                listener.onUserRewarded(it, DGAdReward("", 0))
            }
        }

        /**
         * Both close paths share onHidden, which destroys the SDK ad before telling the listener.
         */
        override fun onInterstitialDismissed(ad: Ad) = onHidden()

        override fun onRewardedVideoClosed() = onHidden()

        override fun onRewardedVideoActivityDestroyed() {
            DGAdLog.d(TAG, "Meta 激励视频页面被销毁，${info}")
        }

        override fun onAdClicked(ad: Ad) {
            info?.let { listener.onAdClicked(it) }
        }

        private fun onHidden() {
            destroy()
            info?.let { listener.onAdHidden(it) }
        }
    }

    companion object {
        private const val TAG = "MetaPlacement"
    }
}
