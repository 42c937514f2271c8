/*
 * Centralizes main-thread scheduling and the fan-out of ad events. postInMain and cancelRunnable
 * share one lazily created main-looper Handler. onException logs the message and, if the host set
 * exceptionHandler, passes it on wrapped in an IllegalStateException.
 */
package com.melteno.googlead.common.utils

import android.os.Handler
import android.os.Looper

import com.melteno.googlead.common.listener.DGAdManagerListener
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 主线程调度，以及把广告事件分发给已注册的监听者。
 */
object DGAdHandler {
    private const val TAG = "DGAdHandler"

    /**
     * Created on the first post, so loading this object does not touch the Looper.
     */
    private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

    /** 宿主的异常上报。 */
    fun interface ExceptionHandler {
        fun onAdException(e: Exception)
    }

    var exceptionHandler: ExceptionHandler? = null

    /** 所有广告事件都经它分发给已注册的监听者。 */
    val adManagerListener = DispatchingListener()

    fun postInMain(runnable: Runnable) {
        // Even with zero delay the runnable is queued and never run inline, including when the
        // caller is already on the main thread.
        postInMain(runnable, 0L)
    }

    fun postInMain(runnable: Runnable, delayMillis: Long) {
        mainHandler.postDelayed(runnable, delayMillis)
    }

    fun cancelRunnable(runnable: Runnable) {
        // Removes only pending posts of this exact Runnable instance; a new lambda that looks the
        // same matches nothing.
        mainHandler.removeCallbacks(runnable)
    }

    fun onException(message: String) {
        DGAdLog.e(TAG, message)
        exceptionHandler?.onAdException(IllegalStateException(message))
    }

    /**
     * 请求生命周期监听者先于其他监听者收到事件，这样请求统计在广告入缓存之前完成。
     */
    class DispatchingListener : DGAdManagerListener {
        private val requestLifecycleListeners = CopyOnWriteArrayList<DGAdManagerListener>()
        /**
         * Both lists are copy-on-write, so dispatch iterates a snapshot. Listeners added or
         * removed during a callback take effect from the next event.
         */
        private val listeners = CopyOnWriteArrayList<DGAdManagerListener>()

        fun add(listener: DGAdManagerListener) {
            // Checks only the ordinary list. A listener that is also added as a request-lifecycle
            // listener therefore gets each event twice.
            listeners.addIfAbsent(listener)
        }

        fun remove(listener: DGAdManagerListener) {
            // Removes the listener from both lists, undoing add and addRequestLifecycleListener
            // alike.
            listeners.remove(listener)
            requestLifecycleListeners.remove(listener)
        }

        fun addRequestLifecycleListener(listener: DGAdManagerListener) {
            requestLifecycleListeners.addIfAbsent(listener)
        }

        private inline fun each(action: (DGAdManagerListener) -> Unit) {
            // Each list runs in registration order. An exception from one listener stops the rest
            // of that event's dispatch.
            requestLifecycleListeners.forEach(action)
            listeners.forEach(action)
        }

        override fun onSdkInitStart(name: String) = each { it.onSdkInitStart(name) }
        override fun onSdkInitComplete(name: String) = each { it.onSdkInitComplete(name) }
        override fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) = each { it.onAdStartLoad(dgAdType, dgAdMediation) }
        override fun onAdLoaded(adInfo: DGAdInfo) = each { it.onAdLoaded(adInfo) }
        override fun onAdDisplayed(adInfo: DGAdInfo) = each { it.onAdDisplayed(adInfo) }
        override fun onAdLoadFailed(unitId: String, error: String) = each { it.onAdLoadFailed(unitId, error) }
        override fun onBidResponse(adInfo: DGAdInfo) = each { it.onBidResponse(adInfo) }
        override fun onBidResponseFailure(adInfo: DGAdInfo) = each { it.onBidResponseFailure(adInfo) }
        override fun onAdDisplayFailed(adInfo: DGAdInfo) = each { it.onAdDisplayFailed(adInfo) }
        override fun onAdClicked(adInfo: DGAdInfo) = each { it.onAdClicked(adInfo) }
        override fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward) = each { it.onUserRewarded(adInfo, reward) }
        override fun onAdHidden(adInfo: DGAdInfo) = each { it.onAdHidden(adInfo) }
        override fun onRewardedVideoStarted(adInfo: DGAdInfo) = each { it.onRewardedVideoStarted(adInfo) }
        override fun onRewardedVideoCompleted(adInfo: DGAdInfo) = each { it.onRewardedVideoCompleted(adInfo) }
    }
}
