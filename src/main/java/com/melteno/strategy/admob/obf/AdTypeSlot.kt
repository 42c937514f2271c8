/*
 * Runs one ad type's AdMob units. Each round requests every unit that is neither loading nor ready
 * and whose configured eCPM beats the latest MAX fill. A fill becomes a DGAdInfo, kept in
 * loaderCache.loadedAds and readyAdInfos and reported to externalListener. Failures are collected,
 * and once no request is in flight they lead to a policy retry. show presents a ready ad, or it
 * marks a pending show that the next fill serves or that fails once every request has ended.
 */
package com.melteno.strategy.admob.obf

import android.app.Activity
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog
import java.util.UUID

/**
 * 一种广告类型的 AdMob 调度单元：按配置的广告位并行加载，每个广告位最多留一条已加载广告，
 * 填充报给统一缓存，按 transactionId 展示。
 */
class AdTypeSlot(
    val activity: Activity,
    val config: AdSlotConfig,
    val loadTask: AdLoadTask,
    val provider: AdProvider,
    val showState: AdShowState,
    val loaderCache: AdLoaderCache,
    val externalListener: AdListenerBridge,
) {
    /**
     * While true, start and every load round return at once.
     */
    var disabled = false
    var started = false
    /** 已加载、已报给统一缓存、等待展示的广告。 */
    val readyAdInfos = mutableListOf<DGAdInfo>()
    /**
     * Holds the units with a request in flight. Only when it is empty does onAdFailed close the
     * round.
     */
    val loadingUnitIds = mutableSetOf<String>()
    /** 最近一次未填充的广告位；没有请求在进行时按策略重试。 */
    val failedUnitIds = mutableSetOf<String>()
    /** 展示时没有可用广告：下一条填充直接展示；请求都结束仍没有则报展示失败。 */
    var waitingForShow = false
    /**
     * These two fields hold the token and transaction id of the waiting show, used when that show
     * is served or failed.
     */
    var pendingToken: String? = null
    var pendingTransactionId: String? = null
    /** 同类型最近一次 MAX 填充，其价格是 AdMob 广告位要超过的门槛。 */
    private var maxFill: DGAdInfo? = null

    fun start() {
        // Repeated calls are ignored, so starting every slot again does not double the rounds.
        if (disabled || started) return
        started = true
        loadTask.start(::loadRound)
    }

    private fun loadRound() {
        if (disabled || !started) return
        for (unitId in loadTask.unitIds) {
            // Keeps each unit to at most one request in flight and one ready ad.
            if (unitId in loadingUnitIds || readyAdInfos.any { it.unitId == unitId }) continue
            // With a MAX fill at 5.0, a unit priced at 5.0 is skipped and one at 6.0 is requested.
            // With no MAX fill, every unit qualifies.
            if (!loadTask.policy.shouldLoad(config.ecpmOf(unitId), maxFill?.ecpm)) continue
            load(unitId)
        }
    }

    private fun load(unitId: String) {
        val request = AdLoaderCache.Request()
        loaderCache.requests[unitId] = request
        loadingUnitIds.add(unitId)
        // A new attempt clears the unit's earlier failure, so that failure no longer counts toward
        // a retry.
        failedUnitIds.remove(unitId)
        externalListener.onAdStartLoad(config.adType, DGAdMedian.Admob.name)
        provider.load(unitId, object : AdProvider.Listener {
            override fun onLoaded(ad: Any) {
                // A cancelled request's callbacks do nothing, so the unit stays in loadingUnitIds.
                if (request.cancelled) return
                loaderCache.requests.remove(unitId)
                loadingUnitIds.remove(unitId)
                // The configured eCPM serves as the price until a paid event arrives. An ecpm of
                // 20.0 gives a cost price of 0.02 per impression.
                val ecpm = config.ecpmOf(unitId)
                val info = DGAdInfo(
                    dgAdPlatform = DGAdPlatform.Admob,
                    dgAdType = config.adType,
                    dgAdGrade = config.gradeOf(ecpm),
                    dgAdPrice = ecpm,
                    dgCostPrice = ecpm / 1000,
                    dgCurrency = "USD",
                    dgAdUnitId = unitId,
                    dgNetworkAdUnitId = unitId,
                    dgAdMedian = DGAdMedian.Admob,
                    transactionId = UUID.randomUUID().toString(),
                    dgLoadTime = System.currentTimeMillis(),
                )
                // The transactionId set just above keys the ad for show and invalidation.
                loaderCache.loadedAds[info.transactionId!!] = AdLoaderCache.LoadedAd(info, ad)
                onAdLoaded(info)
            }

            override fun onFailed(code: Int, message: String) {
                if (request.cancelled) return
                loaderCache.requests.remove(unitId)
                loadingUnitIds.remove(unitId)
                // Recorded so that, when the last request ends, onAdFailed schedules a retry.
                failedUnitIds.add(unitId)
                DGAdLog.d(TAG, "AdMob ${config.adType} 加载失败 unitId=$unitId, code=$code, $message")
                externalListener.onAdLoadFailed(unitId, message)
                onAdFailed(DGAdInfo(dgAdType = config.adType, dgAdUnitId = unitId, dgAdMedian = DGAdMedian.Admob))
            }
        })
    }

    /**
     * 本 Slot 得到一条 AdMob 广告（新填充，或被选中展示的 AdMob 广告），重试退避清零。
     * 新填充：有等待中的展示就直接展示，否则入列并报给统一缓存。
     */
    fun onAdLoaded(adInfo: DGAdInfo) {
        // Any ad that reaches the slot resets the backoff, so the next retry starts again from the
        // base interval.
        loadTask.failedRounds = 0
        // The call is ignored when no loaded ad matches, such as an ad already shown or
        // invalidated.
        val loaded = loaderCache.loadedAds[adInfo.transactionId] ?: return
        if (waitingForShow) {
            // A waiting show takes the new ad directly, without adding it to readyAdInfos or
            // reporting a fill.
            present(loaded, pendingToken)
            return
        }
        // Stops the same ad from being reported twice when it is passed back in.
        if (adInfo in readyAdInfos) return
        readyAdInfos.add(adInfo)
        DGAdLog.d(TAG, "AdMob 填充 $adInfo")
        externalListener.onAdLoaded(adInfo)
    }

    /**
     * 一次尝试没给本 Slot 带来可展示的广告：加载失败，或被选中的是 MAX 广告。
     * 门槛对应的 MAX 广告被选走后，低价广告位重新可请求；请求都结束时，等待中的展示报失败，失败的广告位按策略重试。
     */
    fun onAdFailed(adInfo: DGAdInfo) {
        // Only the MAX ad that set the threshold lifts it, and a new round then requests the
        // cheaper units.
        if (adInfo.transactionId != null && adInfo.transactionId == maxFill?.transactionId) {
            maxFill = null
            loadTask.loadNow()
        }
        // Waits until every request of the round has ended before judging the round.
        if (loadingUnitIds.isNotEmpty()) return
        if (waitingForShow) failPendingShow()
        // A retry is scheduled only when some unit failed; a round in which every unit filled
        // schedules none.
        if (failedUnitIds.isNotEmpty()) loadTask.scheduleRetry()
    }

    fun handleMaxCacheFilled(adInfo: DGAdInfo) {
        DGAdLog.d(TAG, "MAX ${config.adType} 填充 ecpm=${adInfo.ecpm}，低于它的 AdMob 广告位暂不请求")
        // Raises the bar for later rounds; requests already in flight keep going.
        maxFill = adInfo
    }

    /** 统一缓存丢弃了这条 AdMob 广告：释放它并补加载。 */
    fun handleCacheInvalidated(adInfo: DGAdInfo) {
        // Ids with no loaded ad are ignored, so a repeated invalidation does nothing.
        val loaded = loaderCache.loadedAds.remove(adInfo.transactionId) ?: return
        readyAdInfos.remove(loaded.info)
        DGAdLog.d(TAG, "AdMob 缓存失效 transactionId=${adInfo.transactionId}")
        loadTask.loadNow()
    }

    /** 展示 transactionId 对应的广告（null 时取最早的一条）。 */
    fun show(token: String, transactionId: String?) {
        // Fails at once while another ad of this type is on screen or the show interval has not
        // yet passed.
        if (showState.showing != null || !loaderCache.canShow()) {
            DGAdLog.d(TAG, "AdMob ${config.adType} 正在展示或未到展示间隔，展示失败")
            externalListener.onAdDisplayFailed(failedInfo(token, transactionId))
            return
        }
        // A null id takes the oldest ready ad. An id with no loaded ad falls through to waiting.
        val loaded = loaderCache.loadedAds[transactionId ?: readyAdInfos.firstOrNull()?.transactionId]
        if (loaded != null) {
            present(loaded, token)
            return
        }
        waitingForShow = true
        pendingToken = token
        pendingTransactionId = transactionId
        // Starts a round so a fill can serve the waiting show. If that round requests nothing, for
        // example because loading is paused, the show fails at once.
        loadTask.loadNow()
        if (loadingUnitIds.isEmpty()) failPendingShow()
    }

    private fun present(loaded: AdLoaderCache.LoadedAd, token: String?) {
        waitingForShow = false
        pendingToken = null
        pendingTransactionId = null
        val info = loaded.info
        // Removing the ad before it shows keeps it from being offered or shown a second time.
        loaderCache.loadedAds.remove(info.transactionId)
        readyAdInfos.remove(info)
        // The show interval counts from this call, not from when the ad is dismissed.
        loaderCache.markShown()
        showState.showing = info
        info.token = token
        DGAdLog.d(TAG, "AdMob 展示 $info")
        provider.show(loaded.ad, object : AdProvider.Listener {
            override fun onShown() = externalListener.onAdDisplayed(info)

            override fun onPaid(valueMicros: Long) {
                // valueMicros 15000 gives a revenue of 0.015 and an ecpm of 15.0.
                info.revenue = valueMicros / 1_000_000.0
                info.ecpm = info.revenue * 1000
            }

            override fun onRewarded() = externalListener.onUserRewarded(info, DGAdReward("", 0))

            override fun onHidden() {
                // Clearing showing and loading again on dismissal lets the next show go ahead and
                // refills the unit just used.
                showState.reset()
                externalListener.onAdHidden(info)
                loadTask.loadNow()
            }
        })
    }

    private fun failPendingShow() {
        // Built before the pending fields are cleared, because it reads them.
        val info = failedInfo(pendingToken, pendingTransactionId)
        waitingForShow = false
        pendingToken = null
        pendingTransactionId = null
        externalListener.onAdDisplayFailed(info)
    }

    private fun failedInfo(token: String?, transactionId: String?) = DGAdInfo(
        dgAdPlatform = DGAdPlatform.Admob,
        dgAdType = config.adType,
        dgAdMedian = DGAdMedian.Admob,
        transactionId = transactionId,
        token = token,
    )

    private companion object {
        const val TAG = "AdmobHelper"
    }
}
