/*
 * Defines the tactic contract that the host drives through DGAdSDK. DGAdSDK calls init before it
 * hands the instance to the host. After that come counting, readiness checks, showing and banner
 * control, with pause and resume following the host lifecycle.
 */
package com.melteno.googlead.common.model

import android.app.Activity

/**
 * 广告策略（tactic）的基类：宿主经 DGAdSDK 调用这些方法。
 * adGrade / adPlatform 是 DGAdGrade / DGAdPlatform 的位掩码，null 表示不筛选。
 */
abstract class DGAdManager {
    abstract fun init(activity: Activity)
    abstract fun pause()
    abstract fun resume()
    abstract fun hideBanner()
    abstract fun setBannerPosition(isTop: Boolean)
    abstract fun countAd(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Int
    abstract fun isAdReady(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Boolean
    abstract fun showAd(token: String, adType: DGAdType, adPlatform: Long?)
    abstract fun disableAd(adType: DGAdType)
}
