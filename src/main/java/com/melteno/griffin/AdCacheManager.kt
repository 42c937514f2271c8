/*
 * Keeps an in-memory pool of loaded ads grouped by ad type and picks which cached ad to show next.
 * Lookups first drop expired entries, then rank candidates by discount-adjusted eCPM, hold back
 * subs ads once a time-windowed show count stored in shared preferences reaches its limit, and may
 * swap a top Admob-mediated ad for the best Max-mediated one with a configurable probability.
 * Removals made here are passed to a request lifecycle listener with a snapshot of the ads that
 * remain. The init block registers a snapshot provider, that listener, a router observer and an
 * invalidation listener, and reports stored interstitial and rewarded request stats.
 */
package com.melteno.griffin

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import com.melteno.googlead.common.model.DGAdCachePoolSnapshots
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.griffin.debug.DGAdMockAdController
import com.melteno.griffin.obf.AdRequestParams
import com.melteno.griffin.obf.AdUnitKey
import com.melteno.griffin.obf.AdUnitStat
import com.melteno.griffin.obf.CacheInvalidationListener
import com.melteno.griffin.obf.CacheStore
import com.melteno.griffin.obf.RequestLifecycleListener
import com.melteno.griffin.parse.GlobalConfigParse
import org.json.JSONException
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * The two provider lambdas let callers fix the random draw and the Admob-to-Max swap probability
 * per ad; with the defaults, the lambda is always 0.0, so no swap ever happens.
 */
class AdCacheManager @Throws(JSONException::class) constructor(
    private val activity: Activity,
    private val globalConfigParse: GlobalConfigParse,
    sdkInitTimeMillis: Long,
    private val randomValueProvider: () -> Double = { Random.nextDouble() },
    private val admobMaxForceLambdaProvider: (DGAdInfo) -> Double = ::defaultAdmobMaxForceLambda,
) {
    // Fills sdkInitTimeMillis from SystemClock.elapsedRealtime(), which counts time since boot, so
    // the listener receives a monotonic start time rather than wall-clock time; @JvmOverloads
    // gives Java callers shorter overloads that use the default providers.
    @JvmOverloads
    @Throws(JSONException::class)
    constructor(
        activity: Activity,
        globalConfigParse: GlobalConfigParse,
        randomValueProvider: () -> Double = { Random.nextDouble() },
        admobMaxForceLambdaProvider: (DGAdInfo) -> Double = ::defaultAdmobMaxForceLambda,
    ) : this(
        activity,
        globalConfigParse,
        SystemClock.elapsedRealtime(),
        randomValueProvider,
        admobMaxForceLambdaProvider
    )

    // adcache
    internal val adCacheMap = mutableMapOf<DGAdType, ArrayList<DGAdInfo>>()
    // The listener owns a CacheStore built on the same activity and is both registered with the ad
    // manager and sent every onAdRemoved call from this class.
    private val lifecycleListener = RequestLifecycleListener(
        CacheStore(activity),
        sdkInitTimeMillis
    )

    // Lazy, so preferences are opened only when the subs show counter is first read or written.
    @delegate:SuppressLint("UseKtx")
    private val sharedPreferences: SharedPreferences by lazy {
        activity.getSharedPreferences("AdCacheManager", Context.MODE_PRIVATE)
    }

    // One editor is shared by every write; each apply() commits whatever puts are pending on it at
    // that moment.
    @delegate:SuppressLint("UseKtx")
    private val editor: SharedPreferences.Editor by lazy { sharedPreferences.edit() }

    init {
        // Passes the live map rather than a copy, so changes made through the mock controller show
        // up in every lookup here.
        DGAdMockAdController.registerAdCacheMap(adCacheMap)
        // The provider prunes expired ads before copying the list, so readers never get an ad that
        // isExpired would reject, and the returned list does not change when the pool does.
        DGAdCachePoolSnapshots.register { adType: DGAdType ->
            removeExpiredAds(adType)
            val snapshot = adCacheMap[adType].orEmpty().toList()
            // Null and non-positive eCPMs are ignored, so highestEcpm is null when no ad has a
            // positive price; it is only logged.
            val highestEcpm = snapshot.asSequence()
                .mapNotNull { it.ecpm }
                .filter { it > 0.0 }
                .maxOrNull()
            DGAdLog.d(
                TAG,
                "读取统一缓存快照，adType=$adType, cacheCount=${snapshot.size}, highestEcpm=$highestEcpm"
            )
            snapshot
        }
        DGAdHandler.adManagerListener.addRequestLifecycleListener(lifecycleListener)

        // 按广告类型上报已缓存的插屏/激励请求统计
        val cacheStore = lifecycleListener.cacheStore
        val report = lifecycleListener.report
        // Stats are read and filtered under the store's monitor and each stat is copied, so the
        // reporting below works on a stable snapshot without holding the lock.
        val pendingStats = synchronized(cacheStore) {
            cacheStore.loadStats().entries
                .filter {
                    // Only entries with at least one request and of type Interstitial or
                    // RewardedVideo are kept, then grouped so one report is sent per ad type.
                    it.value.requestCount > 0 &&
                        (it.key.adType == DGAdType.Interstitial || it.key.adType == DGAdType.RewardedVideo)
                }
                .groupBy({ it.key.adType }, { it.key to it.value.copy() })
        }
        if (pendingStats.isNotEmpty()) {
            val reported = ArrayList<Pair<AdUnitKey, AdUnitStat>>()
            for ((adType, stats) in pendingStats) {
                val entries = stats.map { (key, stat) -> stat.toReportEntry(key, false, true) }
                // Each group is added to the reported list only when the report call returns true,
                // so a failed type keeps its stats for a later attempt.
                if (report.invoke(AdRequestParams(adType, null, emptyList(), entries, emptyList(), 0))) {
                    reported.addAll(stats)
                }
            }
            if (reported.isNotEmpty()) {
                // Marking is done in one locked call after all reports, covering only the groups
                // that succeeded.
                synchronized(cacheStore) {
                    cacheStore.markReported(reported)
                }
            }
        }
        DGAdLog.i(TAG, "已注册 Griffin 统一缓存只读快照 Provider")

        // An invalidation without a transactionId is ignored; without an adType, every cached type
        // is searched, over a copy of the keys because removeAdsByTransaction can delete map
        // entries while the loop runs.
        DGRouter.addObserver(DGRouterConstant.AD_CACHE_INVALIDATE_ROUTER) { obj: Any? ->
            (obj as? DGAdInfo)?.let { adInfo ->
                val transactionId = adInfo.transactionId ?: return@let
                val adType = adInfo.adType
                if (adType != null) {
                    removeAdsByTransaction(adType, transactionId)
                } else {
                    adCacheMap.keys.toList().forEach { cachedType ->
                        removeAdsByTransaction(cachedType, transactionId)
                    }
                }
            }
        }

        // Registered last, after the map and observers exist, so the listener can act on a fully
        // set-up manager.
        DGAdHandler.adManagerListener.add(CacheInvalidationListener(this))
    }

    // Only an ad whose platform is Facebook, that was not mediated through DGAdMedian.Facebook,
    // and whose type is Interstitial or RewardedVideo can expire. A missing or non-positive
    // cacheTime means it never expires. For example, an ad cached 45 minutes ago is expired, since
    // the age check uses >=.
    internal fun isExpired(adInfo: DGAdInfo): Boolean {
        if (adInfo.adMedian == DGAdMedian.Facebook) return false
        if (adInfo.platform != DGAdPlatform.Facebook) return false
        if (adInfo.adType != DGAdType.Interstitial && adInfo.adType != DGAdType.RewardedVideo) return false
        val cacheTime = adInfo.cacheTime ?: return false
        if (cacheTime <= 0L) return false
        return System.currentTimeMillis() - cacheTime >= CACHE_EXPIRY_MILLIS
    }

    /**
     * 当前缓存池中所有全屏广告
     */
    internal fun buildCurrentCachePoolSnapshot(): List<DGAdInfo> {
        // Flattens every type's list and keeps only full-screen types, so the result mixes types
        // in map order and is not sorted by price.
        return adCacheMap.values.flatten().filter { it.adType?.isFullScreenAd() == true }
    }

    // Builds a boxed multi-line log entry numbering the pool from 1; it only formats and does not
    // change the cache.
    internal fun buildCacheLoadedLog(loadedAd: DGAdInfo, cachePool: List<DGAdInfo>): String {
        val builder = StringBuilder("+------------------------------------------------------------\n| 缓存广告成功:\n| ")
        builder.append(describeAd(loadedAd))
        builder.append("\n| 当前缓存池广告列表(count=${cachePool.size}):")
        cachePool.forEachIndexed { index, info ->
            builder.append("\n| ")
            builder.append(index + 1)
            builder.append(". ")
            builder.append(describeAd(info))
        }
        return builder.append("\n+------------------------------------------------------------").toString()
    }

    private fun describeAd(adInfo: DGAdInfo): String {
        return "unitId:${adInfo.unitId}, networkUnitId:${adInfo.networkUnitId}, transactionId:${adInfo.transactionId}" +
            ", adType:${adInfo.adType}, grade:${adInfo.adGrade}, platform:${adInfo.platform}" +
            ", median:${adInfo.adMedian}, ecpm:${adInfo.ecpm}, isSubs:${adInfo.isSubs}"
    }

    // Expired ads are collected first and notified after the loop, so each onAdRemoved call gets
    // the same snapshot of what is left. An emptied list is removed from the map so that the
    // absence of a key means no cache.
    private fun removeExpiredAds(adType: DGAdType) {
        val adInfoList = adCacheMap[adType] ?: return
        val expiredAds = mutableListOf<DGAdInfo>()
        val iterator = adInfoList.iterator()
        while (iterator.hasNext()) {
            val adInfo = iterator.next()
            if (isExpired(adInfo)) {
                DGAdLog.d(TAG, "移除过期广告:${adInfo.transactionId}")
                iterator.remove()
                expiredAds.add(adInfo)
            }
        }
        // The snapshot is copied before the map entry is dropped; for a fully expired type it is
        // an empty list.
        val remainingSnapshot = adInfoList.toList()
        if (adInfoList.isEmpty()) {
            adCacheMap.remove(adType)
        }
        expiredAds.forEach { adInfo ->
            lifecycleListener.onAdRemoved(adInfo, cacheAdList = remainingSnapshot, countShow = false)
            // 通知加载该广告的聚合：缓存已失效
            DGRouter.setValue(DGRouterConstant.AD_CACHE_INVALIDATE_ROUTER, adInfo)
        }
    }

    /**
     * 减少广告
     */
    fun consumeCacheAd(adInfo: DGAdInfo) {
        // An ad without a type is ignored entirely, with no counting and no removal.
        val adType = adInfo.adType ?: return
        // For subs ads, the first counted show also stamps the window start time;
        // getThirdPartyShowCount may reset an old count to 0 just before, so a new window starts
        // at count 1 with a fresh time.
        if (adInfo.isSubs) {
            adInfo.adType?.let { type ->
                DGAdLog.d(TAG, "当前展示的是第三方广告, 开始累计")
                val key = String.format("%s_tp_max_show", type.name)
                val showCount = getThirdPartyShowCount(type)
                editor.putInt(key, showCount + 1)
                if (showCount == 0) {
                    val timeKey = String.format("%s_tp_queue_time", type.name)
                    editor.putLong(timeKey, System.currentTimeMillis())
                }
                editor.apply()
            }
        }
        val cacheAdList = adCacheMap[adType]
        // onAdRemoved with countShow = true fires only when the ad was actually in the pool, so
        // consuming the same ad twice notifies once, while the subs counter above still increases
        // each time.
        if (cacheAdList?.remove(adInfo) == true) {
            lifecycleListener.onAdRemoved(adInfo, cacheAdList = cacheAdList.toList(), countShow = true)
        }
    }

    /**
     * 根据adType, 统计数量
     */
    fun countAd(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Int {
        // Counts by platform when only adPlatform is given, by grade when only adGrade is given,
        // and returns the list size when neither is given; when both are given, no branch matches
        // and the count stays 0.
        removeExpiredAds(adType)
        val adInfoList = adCacheMap[adType] ?: return 0
        var count = 0
        if (adGrade == null && adPlatform == null) {
            return adInfoList.size
        } else if (adGrade == null && adPlatform != null) {
            for (info in adInfoList) {
                if (info.platform?.isHit(adPlatform) == true) {
                    count++
                }
            }
        } else if (adPlatform == null && adGrade != null) {
            for (info in adInfoList) {
                if (info.adGrade?.isHit(adGrade) == true) {
                    count++
                }
            }
        }
        return count
    }

    /**
     * 获取某种广告类型的缓存广告
     */
    fun getCacheAd(adPlatform: Long?, adType: DGAdType): DGAdInfo? {
        // Selects with the same rules as peekCacheAd, then removes that ad and counts its show.
        val adInfo = peekCacheAd(adPlatform, adType) ?: return null
        consumeCacheAd(adInfo)
        return adInfo
    }

    // Follows the same filter branches as countAd but stops at the first match; when both adGrade
    // and adPlatform are given, it returns false.
    fun isAdReady(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Boolean {
        removeExpiredAds(adType)
        val ads = adCacheMap[adType] ?: return false
        if (adGrade == null && adPlatform == null) return ads.isNotEmpty()
        if (adGrade == null && adPlatform != null) {
            ads.forEach { if (it.platform?.isHit(adPlatform) == true) return true }
        } else if (adPlatform == null && adGrade != null) {
            ads.forEach { if (it.adGrade?.isHit(adGrade) == true) return true }
        }
        return false
    }

    fun peekCacheAd(adPlatform: Long?, adType: DGAdType): DGAdInfo? {
        removeExpiredAds(adType)
        // Without a platform filter, the subs limit and the Admob swap apply; with one, only the
        // platform match and price order count.
        if (adPlatform == null) {
            val cacheAdList = adCacheMap[adType] ?: return null
            logCacheAd(cacheAdList)
            var hasSelfCache = false
            for (item in cacheAdList) {
                if (!item.isSubs) {
                    hasSelfCache = true
                    break
                }
            }
            val subsMaxNum = globalConfigParse.getSubsMaxPresents(adType)
            // A configured maximum of zero or less blocks subs ads outright, but they are removed
            // only when a non-subs ad exists; a pool of only subs ads is still offered.
            val canShowThirdParty = if (subsMaxNum > 0) {
                val thirdPartyShowCount = getThirdPartyShowCount(adType)
                DGAdLog.d(TAG, "当前已展示第三方数量:$thirdPartyShowCount")
                thirdPartyShowCount < subsMaxNum
            } else {
                false
            }
            val resultList = if (hasSelfCache && !canShowThirdParty) {
                DGAdLog.d(
                    TAG,
                    "当前是否有核心广告:true, 是否可以展示三方广告:false"
                )
                cacheAdList.filterNotTo(ArrayList()) { it.isSubs }
            } else {
                DGAdLog.d(
                    TAG,
                    "当前是否有核心广告:${hasSelfCache}, 是否可以展示三方广告:${canShowThirdParty}"
                )
                // Copied so that sorting never reorders the cached list itself.
                ArrayList(cacheAdList)
            }
            if (resultList.isEmpty()) {
                return null
            }
            sortByValue(adType, resultList)
            logCacheAd(resultList)
            val adInfo = resultList[0]
            // AdMob 排第一时，按 lambda 概率改用价格最高的 MAX 广告
            if (adInfo.adMedian == DGAdMedian.Admob) {
                resolveAdmobMaxForceLambda(adInfo)
                    ?.takeIf { it > 0.0 }
                    ?.let { lambda ->
                        val random = randomValueProvider.invoke()
                        // The swap happens when the draw falls below lambda. For example, lambda
                        // 0.3 with a draw of 0.2 returns the highest-ranked Max ad, and a draw of
                        // 0.5 keeps the Admob ad; a NaN or infinite draw never swaps, and with no
                        // Max ad in the list the Admob ad is kept.
                        if (random.isFinite() && random < lambda) {
                            val maxList = resultList.filter { it.adMedian == DGAdMedian.Max }.toMutableList()
                            if (maxList.isNotEmpty()) {
                                sortByValue(adType, maxList)
                                val replaceAdInfo = maxList.first()
                                DGAdLog.d(
                                    TAG,
                                    "AdMob 命中 MAX 强制采样，lambda=$lambda, random=$random, adType=$adType, admobUnitId=${adInfo.unitId}, maxUnitId=${replaceAdInfo.unitId}"
                                )
                                return replaceAdInfo
                            }
                        }
                    }
            }
            return adInfo
        }
        // No subs limit applies here, so a subs ad from the requested platform can be returned
        // even after its show limit is reached.
        val cacheAdList = adCacheMap[adType]
        val list = mutableListOf<DGAdInfo>()
        cacheAdList?.forEach { item ->
            if (item.platform?.isHit(adPlatform) == true) {
                list.add(item)
            }
        }
        sortByValue(adType, list)
        return if (list.isEmpty()) {
            null
        } else {
            list[0]
        }
    }

    // Does nothing unless the debugger setting is on. The first log fires when the builder holds
    // only the first entry, which is the top-ranked ad when the list is already sorted.
    private fun logCacheAd(cacheAdList: ArrayList<DGAdInfo>) {
        if (!DataTransferStation.settings.isDebuggerEnabled) return
        val builder = StringBuilder()
        for ((index, dgAdInfo) in cacheAdList.withIndex()) {
            builder.append("unitId:${dgAdInfo.unitId}\n")
            builder.append("渠道:${dgAdInfo.platform}\n")
            builder.append("聚合:${dgAdInfo.adMedian}\n")
            builder.append("价格:${dgAdInfo.ecpm}\n")
            dgAdInfo.adType?.let { adtype ->
                if (dgAdInfo.isSubs) {
                    dgAdInfo.ecpm?.let { ecpm ->
                        builder.append("乘系数后的价格:${globalConfigParse.getSubsDiscount(adtype) * ecpm}\n")
                    }
                }
            }
            builder.append("类型:${dgAdInfo.adType}\n")
            builder.append("等级:${dgAdInfo.adGrade}\n")
            builder.append("\n")
            if (index == 0) DGAdLog.d(TAG, "符合条件的所有广告中价格最高的:${builder}")
        }
        DGAdLog.d(TAG, "符合条件的所有广告:${builder}")
    }

    // sortWith is stable, so ads that compare equal keep their cache order.
    private fun sortByValue(adType: DGAdType, cacheAdList: MutableList<DGAdInfo>) {
        if (cacheAdList.size < 2) return
        cacheAdList.sortWith { o1, o2 -> compareByEcpm(adType, o1, o2) }
    }

    fun removeAdsByTransaction(adType: DGAdType, transactionId: String) {
        val cacheAdList = adCacheMap[adType] ?: return
        // The removed ads are captured before removeAll, so each one is still notified after
        // leaving the list.
        val removedAds = cacheAdList.filter { it.transactionId == transactionId }
        if (removedAds.isEmpty()) return
        cacheAdList.removeAll { it.transactionId == transactionId }
        val remainingSnapshot = cacheAdList.toList()
        if (cacheAdList.isEmpty()) {
            adCacheMap.remove(adType)
        }
        removedAds.forEach { adInfo ->
            if (adInfo.adMedian == DGAdMedian.Facebook) {
                DGAdLog.d(
                    TAG,
                    "Meta 缓存已从 Griffin 失效，adType=$adType, transactionId=$transactionId, remaining=${remainingSnapshot.size}"
                )
            }
            lifecycleListener.onAdRemoved(adInfo, cacheAdList = remainingSnapshot, countShow = false)
        }
    }

    /**
     * 从SP中读取
     */
    private fun getThirdPartyShowCount(adType: DGAdType): Int {
        // A stored count is cleared once more than getSubsLimit(adType) minutes have passed since
        // the window start. For example, with a limit of 30, a count of 3 stamped 31 minutes ago
        // reads as 0. The time key is left unchanged until the next counted show sets it again.
        val key = String.format("%s_tp_max_show", adType.name)
        val result = sharedPreferences.getInt(key, 0)
        if (result > 0) {
            val queueKey = String.format("%s_tp_queue_time", adType.name)
            val queueTime = sharedPreferences.getLong(queueKey, 0L)
            val curTime = System.currentTimeMillis()
            val limit = globalConfigParse.getSubsLimit(adType)
            // 超时重制配置时间已达到, 清空
            if ((curTime - queueTime) > (TimeUnit.MINUTES.toMillis(1) * limit)) {
                DGAdLog.d(TAG, "超时重制配置时间已达到, 清空")
                editor.putInt(key, 0)
                editor.apply()
                return 0
            }
        }
        return result
    }

    // Orders higher adjusted prices first, where a subs ad's eCPM is multiplied by the subs
    // discount and a null eCPM counts as 0. For example, a subs ad at 10.0 with a discount of 0.8
    // prices at 8.0, ties with a non-subs ad at 8.0, and then goes after it. Remaining ties put
    // Admob-mediated ads first.
    private fun compareByEcpm(adType: DGAdType, adInfo: DGAdInfo, adInfo1: DGAdInfo): Int {
        val ecpm1 = adInfo.ecpm ?: 0.0
        val ecpm2 = adInfo1.ecpm ?: 0.0
        val discount = if (adInfo.isSubs) globalConfigParse.getSubsDiscount(adType) else 1.0
        val discount1 = if (adInfo1.isSubs) globalConfigParse.getSubsDiscount(adType) else 1.0
        val price1 = ecpm1 * discount
        val price2 = ecpm2 * discount1
        return when {
            price1 > price2 -> -1
            price1 < price2 -> 1
            adInfo.isSubs != adInfo1.isSubs -> if (adInfo.isSubs) 1 else -1
            adInfo.adMedian != adInfo1.adMedian -> {
                when {
                    adInfo.adMedian == DGAdMedian.Admob -> -1
                    adInfo1.adMedian == DGAdMedian.Admob -> 1
                    else -> 0
                }
            }
            else -> 0
        }
    }

    companion object {
        private const val TAG = "AdCacheManager"
        private val CACHE_EXPIRY_MILLIS = TimeUnit.MINUTES.toMillis(45)

        private fun defaultAdmobMaxForceLambda(adInfo: DGAdInfo): Double = 0.0
    }

    // Discards NaN or infinite values as null and clamps the rest into [0, 1], so 1.7 becomes 1.0
    // and -0.2 becomes 0.0, which the caller then skips because only values above 0 can trigger a
    // swap.
    private fun resolveAdmobMaxForceLambda(adInfo: DGAdInfo): Double? {
        return admobMaxForceLambdaProvider.invoke(adInfo)
            .takeIf { it.isFinite() }
            ?.coerceIn(0.0, 1.0)
    }
}
