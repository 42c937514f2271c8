/*
 * Implements the in-house mediation behind MediationListener. init parses the JSON config and
 * builds one rewarded and one interstitial placement unless a type is disabled. It then links
 * itself to the shared AdCache and starts AdmobHelper initialization with an AdmobInitListener.
 * Placements start only through startIfReady, which needs initialized true and both paused and
 * started false. pause and resume walk every placement's request manager, schedule group and cache
 * group, stopping or restarting their timers. AdCache reports changes through onCacheAdded and
 * onCacheRemoved, which post work to the main thread to adjust slot locks, the request queue and
 * the count-limited cache group. show picks a cached adapter by transaction id, shows it and drops
 * it from the cache.
 */
package com.melteno.strategy.inhouse

import android.app.Activity
import android.util.ArrayMap
import com.melteno.admobadapter.AdmobHelper
import com.melteno.googlead.common.listener.MediationListener
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGPrivacySettings
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.strategy.inhouse.obf.AdAdapter
import com.melteno.strategy.inhouse.obf.AdCache
import com.melteno.strategy.inhouse.obf.AdLogHelper
import com.melteno.strategy.inhouse.obf.ActivityHolder
import com.melteno.strategy.inhouse.obf.AdmobInitListener
import com.melteno.strategy.inhouse.obf.CacheTimer
import com.melteno.strategy.inhouse.obf.ConfigHolder
import com.melteno.strategy.inhouse.obf.HouseConfig
import com.melteno.strategy.inhouse.obf.InterstitialPlacement
import com.melteno.strategy.inhouse.obf.LaunchRunnable
import com.melteno.strategy.inhouse.obf.Placement
import com.melteno.strategy.inhouse.obf.QueueEntry
import com.melteno.strategy.inhouse.obf.RewardedPlacement
import com.melteno.strategy.inhouse.obf.ScheduleCallback
import com.melteno.strategy.inhouse.obf.TimerGroup
import java.lang.ref.WeakReference
import org.json.JSONObject

/**
 * Acts as the InHouse mediation and as the cache helper that AdCache calls back, so the same
 * instance holds the placements and reacts to cache changes.
 */
class InHouseHelper : MediationListener {

    /**
     * Parsed from the JSON passed to init; init reads it with !! right after assigning it, so it
     * is non-null for the rest of init.
     */
    var config: HouseConfig? = null
    /**
     * True from pause until resume; while true, startIfReady refuses to start placements.
     */
    var paused: Boolean = false
    /**
     * startIfReady reads this flag but nothing in this class sets it, so placements cannot start
     * until it is set elsewhere.
     */
    var initialized: Boolean = false
    /**
     * Set once startIfReady has started every placement, so later calls return false and resume
     * restores timers instead of starting again.
     */
    var started: Boolean = false

    /**
     * Filled by init with at most one placement per supported type per call; init appends without
     * clearing the list.
     */
    val placements = ArrayList<Placement>()

    override fun getMediation(): DGAdMedian {
        return DGAdMedian.InHouse
    }

    override fun init(
        activity: Activity,
        jsonObject: JSONObject,
        globalConfig: JSONObject,
        allMediation: ArrayList<String>
    ) {
        DGAdLog.d("InHouseHelper", "开始初始化 inHouse")
        DGAdLog.d("Version", "inHouse version : 4.4.0")
        // sdk 初始化开始
        DGAdHandler.adManagerListener.onSdkInitStart("InHouse")
        // A weak reference keeps the shared holder from keeping the activity alive after it is
        // destroyed.
        ActivityHolder.activityRef = WeakReference(activity)
        config = HouseConfig(jsonObject)
        // The shared ConfigHolder is created only once, but every init call replaces its json with
        // the latest config.
        if (ConfigHolder.instance == null) {
            ConfigHolder.instance = ConfigHolder()
        }
        ConfigHolder.instance!!.json = jsonObject
        // 初始化各类型广告位
        var isDisabled: Boolean
        // Only RewardedVideo and Interstitial get placements; every other ad type falls into the
        // empty else branch.
        for (type in DGAdType.entries) {
            when (type) {
                //激励视频
                DGAdType.RewardedVideo -> {
                    // When the host context has already disabled rewarded video, the type is
                    // skipped with no log and no router post, unlike the config-disabled path
                    // below.
                    if (DataTransferStation.contextData.isRewardedVideoDisabled) continue
                    // 缺少配置时视为禁用
                    isDisabled = true
                    // The rewarded settings come from the "rewardedvideo_0" entry. Without that
                    // entry, or without its "options" object, isDisabled stays true.
                    val adConfig = config!!.json.optJSONObject("rewardedvideo_0")
                    if (adConfig == null) {
                        DGAdLog.e("InHouseConfigParse", "自家没有激励配置")
                    } else {
                        val options = adConfig.optJSONObject("options")
                        if (options == null) {
                            DGAdLog.e("InHouseConfigParse", "自家没有激励 options 配置")
                        } else {
                            // With options present but no isDisable flag the default is false, so
                            // {"options":{}} enables the type while a missing options object
                            // disables it.
                            isDisabled = options.optBoolean("isDisable", false)
                        }
                    }
                    if (isDisabled) {
                        // A disabled rewarded type still posts its start router event with a null
                        // value before init moves on.
                        DGRouter.postValue(DGRouterConstant.MAX_RV_START_ROUTER, null)
                        DGAdLog.e("InHouseHelper", "自家聚合激励已被配置禁用")
                    } else {
                        // Maps each top-level config key to the ad type ConfigHolder.parseAdType
                        // gives it. A later key of the same type overwrites an earlier one. When
                        // no key parses to this type, placementId is null.
                        val placementIds = ArrayMap<DGAdType?, String>()
                        val keys = config!!.json.keys()
                        while (keys.hasNext()) {
                            val key = keys.next()
                            placementIds[ConfigHolder.parseAdType(key)] = key
                        }
                        val placementId = placementIds[type]
                        // The placement receives this helper as a back reference along with the
                        // chosen key.
                        placements.add(RewardedPlacement(placementId, this))
                    }
                }
                // 插屏广告位
                DGAdType.Interstitial -> {
                    // Mirrors the rewarded branch using the "fullscreen_0" entry and the
                    // interstitial router event. A host-level disable skips it silently.
                    if (!DataTransferStation.contextData.isInterstitialDisabled) {
                        // 缺少配置时视为禁用
                        isDisabled = true
                        val adConfig = config!!.json.optJSONObject("fullscreen_0")
                        if (adConfig == null) {
                            DGAdLog.e("InHouseConfigParse", "自家没有插屏配置")
                        } else {
                            val options = adConfig.optJSONObject("options")
                            if (options == null) {
                                DGAdLog.e("InHouseConfigParse", "自家没有插屏 options 配置")
                            } else {
                                isDisabled = options.optBoolean("isDisable", false)
                            }
                        }
                        if (isDisabled) {
                            DGAdLog.e("InHouseHelper", "自家聚合插屏已被配置禁用")
                            DGRouter.postValue(DGRouterConstant.MAX_FS_START_ROUTER, null)
                        } else {
                            val placementIds = ArrayMap<DGAdType?, String>()
                            val keys = config!!.json.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                placementIds[ConfigHolder.parseAdType(key)] = key
                            }
                            val placementId = placementIds[type]
                            placements.add(InterstitialPlacement(placementId, this))
                        }
                    }
                }
                else -> {}
            }
        }
        // The AdCache singleton keeps this helper; show later reaches onCacheRemoved through
        // cache.helper.
        val cache = AdCache.getInstance()
        cache.helper = this
        // Starts the AdmobHelper setup with the stored GDPR consent flag; the AdmobInitListener is
        // handed this helper.
        AdmobHelper.initAdmob(activity, DGPrivacySettings.isAgreeGDPR, AdmobInitListener(this))
    }

    /**
     * Banners are not served by this mediation, so the banner calls do nothing.
     */
    override fun hideBanner() {}

    override fun setBannerPosition(isTop: Boolean) {

    }

    override fun pause() {
        // Set first so that any startIfReady call during or after pause returns false.
        paused = true
        // 暂停可能出现的定时器
        for (placement in placements) {
            // 请求
            val requestManager = placement.requestManager
            if (requestManager != null) {
                // Only running request managers have timers to stop. Stopped ones are left as they
                // are.
                if (requestManager.running) {
                    val launchRunnable = requestManager.launchRunnable
                    if (launchRunnable != null) {
                        // The pending launch is cancelled and its reference cleared; resume posts
                        // a new LaunchRunnable only when this field is null.
                        DGAdHandler.cancelRunnable(launchRunnable)
                        requestManager.launchRunnable = null
                    }
                    val timeoutRunnable = requestManager.timeoutRunnable
                    if (timeoutRunnable != null) {
                        DGAdHandler.cancelRunnable(timeoutRunnable)
                        requestManager.timeoutRunnable = null
                    }
                    // A timerId of -1 means no id is registered. Otherwise the id is taken out of
                    // the shared TimerGroup list, and startTime is reset to 0 only when the list
                    // becomes empty. Example: [3,7] minus 7 leaves [3] and keeps startTime;
                    // removing 3 next resets it.
                    if (requestManager.timerId != -1) {
                        val timerGroup = TimerGroup.getInstance()
                        val timerId = requestManager.timerId
                        val index = timerGroup.timerIds.indexOf(timerId)
                        if (-1 != index) {
                            timerGroup.timerIds.removeAt(index)
                            if (timerGroup.timerIds.isEmpty()) {
                                timerGroup.startTime = 0L
                            }
                        } else {
                            // An id missing from the group is only logged. The manager's timerId
                            // is still reset to -1 below.
                            DGAdLog.e("DGAdTimerGroup", timerGroup.timerIds.toString() + " removeIndex: " + timerId)
                        }
                        requestManager.timerId = -1
                    }
                    // The cache timer is cancelled and dropped, not paused; the resume branch for
                    // request managers does not rebuild it.
                    if (requestManager.cacheTimer != null) {
                        requestManager.cacheTimer!!.cancel()
                        requestManager.cacheTimer = null
                    }
                    // Retry and timeout timers are paused instead of cancelled, so resume can
                    // continue them with their remaining time.
                    for (timer in requestManager.retryTimers.values) {
                        if (timer.isActive()) {
                            timer.pause()
                        }
                    }
                    for (timer in requestManager.timeoutTimers.values) {
                        if (timer.isActive()) {
                            timer.pause()
                        }
                    }
                }
            }
            // 调度
            val scheduleGroup = placement.scheduleGroup
            if (scheduleGroup != null) {
                // The schedule group follows the same pattern. Its pending task is cancelled here,
                // and resume calls launch again.
                if (scheduleGroup.running) {
                    val runnable = scheduleGroup.scheduleTask
                    if (runnable != null) {
                        DGAdHandler.cancelRunnable(runnable)
                        scheduleGroup.scheduleTask = null
                    }
                    if (scheduleGroup.timerId != -1) {
                        val timerGroup = TimerGroup.getInstance()
                        val timerId = scheduleGroup.timerId
                        val index = timerGroup.timerIds.indexOf(timerId)
                        if (-1 != index) {
                            timerGroup.timerIds.removeAt(index)
                            if (timerGroup.timerIds.isEmpty()) {
                                timerGroup.startTime = 0L
                            }
                        } else {
                            DGAdLog.e("DGAdTimerGroup", timerGroup.timerIds.toString() + " removeIndex: " + timerId)
                        }
                        scheduleGroup.timerId = -1
                    }
                    if (scheduleGroup.cacheTimer != null) {
                        scheduleGroup.cacheTimer!!.cancel()
                        scheduleGroup.cacheTimer = null
                    }
                    for (timer in scheduleGroup.retryTimers.values) {
                        if (timer.isActive()) {
                            timer.pause()
                        }
                    }
                    for (timer in scheduleGroup.timeoutTimers.values) {
                        if (timer.isActive()) {
                            timer.pause()
                        }
                    }
                }
            }
            // 轮询
            val cacheGroup = placement.cacheGroup
            if (cacheGroup != null) {
                // In each active slot the repeating timer is paused and the schedule timer is
                // cancelled. On resume, a slot with no timer and no schedule timer gets a new
                // schedule timer.
                for (slot in cacheGroup.slots) {
                    if (slot.active) {
                        val timer = slot.timer
                        if (timer != null) {
                            timer.pause()
                        }
                        if (slot.scheduleTimer != null) {
                            slot.scheduleTimer!!.cancel()
                            slot.scheduleTimer = null
                        }
                    }
                }
                val bidCacheGroup = cacheGroup.bidCacheGroup
                if (bidCacheGroup != null) {
                    // Only an enabled bid cache group is touched. Its timer is paused and its
                    // cleanup timer is cancelled and cleared.
                    if (bidCacheGroup.enabled) {
                        // Pause sets paused to true and resume sets it back to false. The two
                        // places must stay in step.
                        bidCacheGroup.paused = true
                        val timer = bidCacheGroup.timer
                        if (timer != null) {
                            timer.pause()
                        }
                        if (bidCacheGroup.cleanupTimer != null) {
                            bidCacheGroup.cleanupTimer!!.cancel()
                            bidCacheGroup.cleanupTimer = null
                        }
                    }
                }
                //高度重复缓存控制
                val countCacheGroup = cacheGroup.countCacheGroup
                if (countCacheGroup != null) {
                    // The count cache group is handled like the bid group, except that no paused
                    // flag is set.
                    if (countCacheGroup.enabled) {
                        val timer = countCacheGroup.timer
                        if (timer != null) {
                            timer.pause()
                        }
                        if (countCacheGroup.cleanupTimer != null) {
                            countCacheGroup.cleanupTimer!!.cancel()
                            countCacheGroup.cleanupTimer = null
                        }
                    }
                }
            }
            // Logged once for each placement, not once per pause call.
            DGAdLog.d("DGAdPlacement", "Inhouse 暂停")
        }
    }

    override fun resume() {
        // Cleared before startIfReady so that, when init has finished but placements never
        // started, resume can start them now.
        paused = false
        // 恢复可能出现的定时器
        if (!startIfReady()) {
            for (placement in placements) {
                // 请求
                val requestManager = placement.requestManager
                if (requestManager != null) {
                    if (requestManager.running) {
                        // Immediate managers launch at once. The others launch directly when delay
                        // is 0, or else through a LaunchRunnable posted to the main thread after
                        // delay.
                        if (requestManager.immediate) {
                            requestManager.launch()
                        } else {
                            DGAdLog.d("DGAdRequestMgr", "launch " + requestManager.delay)
                            requestManager.running = true
                            if (requestManager.delay > 0) {
                                // Posting only when no runnable is pending keeps a second resume
                                // from scheduling a second launch.
                                if (requestManager.launchRunnable == null) {
                                    val runnable = LaunchRunnable(requestManager)
                                    requestManager.launchRunnable = runnable
                                    DGAdHandler.postInMain(runnable, requestManager.delay)
                                }
                            } else {
                                requestManager.launch()
                            }
                        }
                        // Only timers still marked active are resumed, matching the ones pause
                        // left paused.
                        for (timer in requestManager.retryTimers.values) {
                            if (timer.isActive()) {
                                timer.resume()
                            }
                        }
                        for (timer in requestManager.timeoutTimers.values) {
                            if (timer.isActive()) {
                                timer.resume()
                            }
                        }
                    }
                }
                // 调度
                val scheduleGroup = placement.scheduleGroup
                if (scheduleGroup != null) {
                    if (scheduleGroup.running) {
                        // A running schedule group is relaunched each time, because pause
                        // cancelled its scheduled task.
                        scheduleGroup.launch()
                        for (timer in scheduleGroup.retryTimers.values) {
                            if (timer.isActive()) {
                                timer.resume()
                            }
                        }
                        for (timer in scheduleGroup.timeoutTimers.values) {
                            if (timer.isActive()) {
                                timer.resume()
                            }
                        }
                    }
                }
                // 轮询
                val cacheGroup = placement.cacheGroup
                if (cacheGroup != null) {
                    for (slot in cacheGroup.slots) {
                        if (slot.active) {
                            val timer = slot.timer
                            // A paused slot timer continues. If the slot has neither timer, a new
                            // CacheTimer is built around a ScheduleCallback for the slot, using
                            // slot.delay, and started.
                            if (timer != null) {
                                timer.resume()
                            } else if (slot.scheduleTimer == null) {
                                DGAdLog.d("DGAdCacheGroup", "startSchedual with delay:" + slot.delay)
                                slot.scheduleTimer = CacheTimer(
                                    ScheduleCallback(slot),
                                    slot.delay.toLong(),
                                    false,
                                    null
                                )
                                slot.scheduleTimer!!.start()
                            }
                        }
                    }
                    val bidCacheGroup = cacheGroup.bidCacheGroup
                    if (bidCacheGroup != null) {
                        if (bidCacheGroup.enabled) {
                            // Undoes the paused flag set in pause. With no timer to resume, the
                            // group starts its schedule again.
                            bidCacheGroup.paused = false
                            val timer = bidCacheGroup.timer
                            if (timer != null) {
                                timer.resume()
                            } else {
                                bidCacheGroup.startSchedule()
                            }
                        }
                    }
                    //高度重复缓存控制
                    val countCacheGroup = cacheGroup.countCacheGroup
                    if (countCacheGroup != null) {
                        if (countCacheGroup.enabled) {
                            val timer = countCacheGroup.timer
                            // A count group with no timer to resume starts its schedule afresh.
                            if (timer != null) {
                                timer.resume()
                            } else {
                                countCacheGroup.startSchedule()
                            }

                        }
                    }
                }

                DGAdLog.d("DGAdPlacement", "Inhouse 恢复")
            }
        }
    }

    /**
     * Every placement of the given type is called with start(false) and loses its adapter. Other
     * types are untouched.
     */
    override fun disableAd(adType: DGAdType) {
        for (placement in placements) {
            if (placement.adType == adType) {
                placement.start(false)
                placement.setAdapter(null)
            }
        }
    }

    override fun show(token: String, placementId: Long?, adType: DGAdType, transactionId: String?) {
        // 进行 transactionId 匹配，不匹配走展示失败
        if (transactionId == null) {
            DGAdLog.e("InHouseHelper", "transactionId 不可为空, 展示失败")
            DGAdHandler.adManagerListener
                .onAdDisplayFailed(DGAdInfo(token = token, dgAdType = adType))
            return
        }

        // For each placement of the requested type, the token is stored and the cached adapters of
        // that type are searched. The first adapter whose transaction id matches is used.
        for (placement in placements) {
            if (placement.adType == adType) {
                placement.token = token
                var matchedAdapter: AdAdapter? = null
                val adapters = AdCache.getInstance().getAdapters(adType)
                for (adapter in adapters) {
                    if (adapter.getAdInfo().transactionId == transactionId) {
                        matchedAdapter = adapter
                        break
                    }
                }
                if (matchedAdapter != null) {
                    // The ad is shown before its adapter is removed from the cache.
                    placement.show(matchedAdapter)
                    // 从缓存中移除已展示的广告
                    val cache = AdCache.getInstance()
                    // Locking the cache instance keeps this removal apart from other code that
                    // synchronizes on the same cache.
                    synchronized(cache) {
                        val cacheMap = cache.getCacheMap(matchedAdapter.adType)
                        if (cacheMap != null && cacheMap.isNotEmpty()) {
                            val list = cacheMap[matchedAdapter.cacheKey]
                            if (list != null) {
                                for (i in list.indices) {
                                    // Identity comparison removes exactly the shown adapter. The
                                    // method returns right after removeAt, so the loop never
                                    // continues over shifted indices.
                                    if (list[i] === matchedAdapter) {
                                        list.removeAt(i)
                                        val helper = cache.helper
                                        if (helper != null) {
                                            // The adapter is removed from the list by hand, and
                                            // this call gives it the same follow-up as any other
                                            // removal reported through onCacheRemoved.
                                            helper.onCacheRemoved(cache, matchedAdapter)
                                        }
                                        return
                                    }
                                }
                            }
                        }
                    }
                    // Returns after showing even when the adapter was not found in the cache map.
                    return
                } else {
                    // No cached adapter carries the transaction id, so a display failure is
                    // reported for this placement.
                    DGAdLog.e("InHouseHelper", "transactionId 未找到, 展示失败")
                    DGAdHandler.adManagerListener
                        .onAdDisplayFailed(DGAdInfo(token = token, dgAdType = adType))
                }
            }
        }
    }

    fun startIfReady(): Boolean {
        // Example: right after initialization, with no pause, the first call starts each placement
        // with start(true) and returns true. Any later call returns false.
        if (!initialized || paused || started) {
            return false
        }
        for (placement in placements) {
            placement.start(true)
        }
        started = true
        return true
    }

    /**
     * Logs the cache state only in debug mode, then queues the follow-up on the main thread with
     * zero delay so it runs after the caller's current work instead of inside it.
     */
    fun onCacheAdded(adCache: AdCache, adapter: AdAdapter) {
        val settings = DataTransferStation.settings
        if (settings.isDebuggerEnabled) {
            val cache = AdCache.getInstance()
            DGAdLog.d("AdTag", adapter.adType.toString() + " 新增缓存后:" + cache.getCacheInfo(adapter.adType))
        }
        val runnable = Runnable { onAdFilled(adapter) }
        DGAdHandler.postInMain(runnable, 0)
    }

    private fun onAdFilled(adapter: AdAdapter) {
        // Only placements whose type matches the new adapter are updated.
        for (placement in placements) {
            if (placement.adType == adapter.adType) {
                val cacheGroup = placement.cacheGroup
                if (cacheGroup != null) {
                    val slot = cacheGroup.getSlot(DGAdGrade.Low)
                    if (slot != null) {
                        // The first fill locks the low-grade slot. Later fills find it already
                        // locked and leave it alone.
                        if (!slot.locked) {
                            slot.locked = true
                            DGAdLog.d(
                                "DGAdCacheMgr",
                                cacheGroup.adType.toString() + " 已有填充打开低级组的锁 lock=" + slot.locked
                            )
                        }
                    }
                    val requestManager = cacheGroup.requestManager
                    if (requestManager != null) {
                        val platform = adapter.platform
                        // An AdMob fill drops queued AdMob requests priced below it. Example: a
                        // new price of 2.0 removes queued 1.5 entries but keeps 2.0 and 3.0, and
                        // leaves other platforms' entries alone.
                        if (platform == DGAdPlatform.Admob) {
                            val newPrice = adapter.getPrice()
                            // Matches are gathered first and removed in a second loop, so the
                            // queue is not changed while it is being iterated.
                            val list = ArrayList<QueueEntry>()
                            for (entry in requestManager.queue) {
                                val queued = entry.adapter
                                if (queued.platform == platform && queued.getPrice() < newPrice) {
                                    list.add(entry)
                                    AdLogHelper.appendAndLog(
                                        StringBuilder("DGAdTag ").append(queued.adType).append(" ").append(queued.unitId)
                                            .append(" 价格 ").append(queued.getPrice()).append(" < ").append(newPrice),
                                        ", 从等待队列中移除", DGAdLog, "DGAdRequestMgr"
                                    )
                                }
                            }
                            for (entry in list) {
                                requestManager.removeFromQueue(entry)
                            }
                        }
                    }
                    //高度重复缓存控制
                    val countCacheGroup = cacheGroup.countCacheGroup
                    if (countCacheGroup != null) {
                        // When the filled unit is one of the group's ids, the count goes up and
                        // index resets to 0. The group's own queued requests are withdrawn and
                        // cursor is lowered to this position. Example: cursor 3 and a match at i=1
                        // give cursor 1.
                        for (i in countCacheGroup.ids.indices) {
                            if (countCacheGroup.ids[i] == adapter.unitId) {
                                ++countCacheGroup.count
                                countCacheGroup.index = 0
                                val mgr = countCacheGroup.requestManager
                                val removes: MutableList<QueueEntry> = ArrayList()
                                for (e in mgr.queue) {
                                    if (e.owner === countCacheGroup) {
                                        removes.add(e)
                                    }
                                }
                                for (e in removes) {
                                    mgr.removeFromQueue(e)
                                }
                                countCacheGroup.cursor = Math.min(countCacheGroup.cursor, i)
                                break
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Mirrors onCacheAdded: an optional debug log, then removeFromCacheGroup runs on the main
     * thread.
     */
    fun onCacheRemoved(adCache: AdCache, adapter: AdAdapter) {
        val settings = DataTransferStation.settings
        if (settings.isDebuggerEnabled) {
            val cache = AdCache.getInstance()
            DGAdLog.d("AdTag", adapter.adType.toString() + " 移除缓存后:" + cache.getCacheInfo(adapter.adType))
        }
        val runnable = Runnable { removeFromCacheGroup(adapter) }
        DGAdHandler.postInMain(runnable, 0)
    }

    private fun removeFromCacheGroup(adapter: AdAdapter) {
        for (placement in placements) {
            if (placement.adType == adapter.adType) {
                val cacheGroup = placement.cacheGroup
                if (cacheGroup != null) {
                    //FB优质填充缓存控制
                    val bidCacheGroup = cacheGroup.bidCacheGroup
                    if (bidCacheGroup != null) {
                        // Removing a Facebook-platform adapter marks the bid group as updating,
                        // once, until something else clears bidUpdating.
                        if (!bidCacheGroup.bidUpdating) {
                            if (adapter.platform == DGAdPlatform.Facebook) {
                                bidCacheGroup.bidUpdating = true
                                AdLogHelper.appendAndLog(
                                    StringBuilder().append(bidCacheGroup.tag).append(" bidding 缓存移除更新 "),
                                    adapter.unitId, DGAdLog, "DGAdBidCacheGroup"
                                )
                            }
                        }
                    }
                    //高度重复缓存控制
                    val countCacheGroup = cacheGroup.countCacheGroup
                    if (countCacheGroup != null) {
                        for (i in countCacheGroup.ids.indices) {
                            if (countCacheGroup.ids[i] == adapter.unitId) {
                                // The count never drops below zero. A removal at zero is reported
                                // through onException instead.
                                if (countCacheGroup.count > 0) {
                                    --countCacheGroup.count
                                } else {
                                    DGAdHandler.onException("mCount <= 0")
                                }
                                countCacheGroup.index = 0
                                // As on a fill, index resets and the group's own queued requests
                                // are withdrawn before cursor is recomputed.
                                val mgr = countCacheGroup.requestManager
                                val removes: MutableList<QueueEntry> = ArrayList()
                                for (e in mgr.queue) {
                                    if (e.owner === countCacheGroup) {
                                        removes.add(e)
                                    }
                                }
                                for (e in removes) {
                                    mgr.removeFromQueue(e)
                                }
                                // Cursor starts at ids.size, meaning no unit is cached, then moves
                                // to the first id whose unit still has a cache entry. Example:
                                // with ids [a,b,c] and only c cached, cursor becomes 2; with none
                                // cached it stays 3.
                                countCacheGroup.cursor = countCacheGroup.ids.size
                                for (j in countCacheGroup.ids.indices) {
                                    val id = countCacheGroup.ids[j]
                                    val unit = countCacheGroup.placement.unitIds[id]
                                    val exists = AdCache.getInstance()
                                        .hasCache(countCacheGroup.placement.adType, unit)
                                    if (exists) {
                                        countCacheGroup.cursor = j
                                        break
                                    }
                                }
                                if (countCacheGroup.enabled) {
                                    // An enabled group below its limit schedules more loading.
                                    // Example: with limit 2, a count that drops from 2 to 1
                                    // triggers startSchedule.
                                    if (countCacheGroup.count < countCacheGroup.limit) {
                                        countCacheGroup.startSchedule()
                                    }
                                }
                                break
                            }
                        }
                    }
                }
            }
        }
    }
}
