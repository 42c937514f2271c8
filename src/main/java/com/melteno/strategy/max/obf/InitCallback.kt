/*
 * Runs once the AppLovin SDK finishes initialising. It reports completion to the ad manager
 * listener and marks the helper ready. Then it handles rewarded, interstitial and banner in that
 * order. For each, it first tries an algorithm placement and otherwise creates a FallbackAd from
 * the configured ad_unit_id. startIfReady is called only after all three types are prepared.
 */
package com.melteno.strategy.max.obf

import android.app.Activity

import com.applovin.sdk.AppLovinSdk
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.strategy.max.MaxHelper

/**
 * MAX SDK 初始化完成：按配置为每种广告类型建立算法 placement，没有 placement 而配置了 ad_unit_id 的类型
 * 使用普通 MAX 广告，然后启动（暂停中则等 resume）。
 */
class InitCallback(private val activity: Activity, private val helper: MaxHelper) : AppLovinSdk.SdkInitializationListener {

    override fun onSdkInitialized() {
        DGAdLog.d(TAG, "Max 初始化完成")
        DGAdHandler.adManagerListener.onSdkInitComplete("Max")
        helper.ready = true
        for (type in listOf(DGAdType.RewardedVideo, DGAdType.Interstitial, DGAdType.Banner)) {
            helper.setUpPlacement(type)
            // A type that got an algorithm placement never gets a FallbackAd as well.
            if (helper.placements.value.containsKey(type)) continue
            // Types with no usable ad_unit_id, or disabled ones, get neither.
            val adUnitId = helper.adConfig?.adUnitIdOf(type) ?: continue
            DGAdLog.d(TAG, "Max 普通广告位: adType=${type.name}, adUnitId=$adUnitId")
            helper.fallbackAds.value[type] = FallbackAd(activity, type, adUnitId, helper.globalConfig)
        }
        helper.startIfReady()
    }

    private companion object {
        const val TAG = "MaxHelper"
    }
}
