/*
 * Declares every ad lifecycle callback the SDK sends to the host. Each callback has an empty
 * default body, so an implementation overrides only what it needs. DGAdHandler.DispatchingListener
 * implements all of them and forwards each call to its registered listeners.
 */
package com.melteno.googlead.common.listener

import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdReward
import com.melteno.googlead.common.model.DGAdType

/**
 * 广告 SDK 向宿主回调的事件；默认不处理。
 */
interface DGAdManagerListener {
    fun onSdkInitStart(name: String) {}
    fun onSdkInitComplete(name: String) {}
    fun onAdStartLoad(dgAdType: DGAdType, dgAdMediation: String) {}
    fun onAdLoaded(adInfo: DGAdInfo) {}
    fun onAdDisplayed(adInfo: DGAdInfo) {}
    fun onAdLoadFailed(unitId: String, error: String) {}
    fun onBidResponse(adInfo: DGAdInfo) {}
    fun onBidResponseFailure(adInfo: DGAdInfo) {}
    fun onAdDisplayFailed(adInfo: DGAdInfo) {}
    fun onAdClicked(adInfo: DGAdInfo) {}
    fun onUserRewarded(adInfo: DGAdInfo, reward: DGAdReward) {}
    fun onAdHidden(adInfo: DGAdInfo) {}
    fun onRewardedVideoStarted(adInfo: DGAdInfo) {}
    fun onRewardedVideoCompleted(adInfo: DGAdInfo) {}
}
