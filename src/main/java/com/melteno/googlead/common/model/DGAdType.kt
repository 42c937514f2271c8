/*
 * isFullScreenAd is false for Unknown and for all three banner kinds.
 */
package com.melteno.googlead.common.model

/**
 * 广告类型；value 是对外（宿主、调试配置）使用的编号。
 */
enum class DGAdType(val value: Int) {
    Unknown(0),
    Interstitial(1),
    RewardedVideo(2),
    Banner(3),
    Hbanner(4),
    Bbanner(5);

    /** 插屏与激励视频为全屏广告。 */
    fun isFullScreenAd(): Boolean = this == Interstitial || this == RewardedVideo
}
