/*
 * Carries one ad's identity, price and timing. The constructor parameters are copied into
 * properties. Of these, platform, networkName, adGrade, ecpm, revenue and isSubs stay writable
 * after construction.
 */
package com.melteno.googlead.common.model

import android.os.Bundle

/**
 * 一条已加载（或展示中）广告的信息。
 */
class DGAdInfo(
    dgAdPlatform: DGAdPlatform? = null,
    dgTpAdPlatformDefine: String? = null,
    dgAdType: DGAdType? = null,
    dgAdGrade: DGAdGrade? = null,
    /** eCPM（美元/千次展示）。 */
    dgAdPrice: Double? = null,
    /** 单次展示收益（美元）。 */
    dgCostPrice: Double = 0.0,
    dgPriceAccuracy: String? = null,
    dgCurrency: String? = null,
    dgAdUnitId: String? = null,
    dgNetworkAdUnitId: String? = null,
    dgAdMedian: DGAdMedian = DGAdMedian.Unknown,
    val transactionId: String? = null,
    /** 加载完成时间（毫秒时间戳）。 */
    dgLoadTime: Long? = null,
    var responseExtras: Bundle? = null,
    isRevenuePlatform: Boolean = false,
    /** 宿主展示时传入的 token。 */
    var token: String? = null,
) {
    var platform: DGAdPlatform? = dgAdPlatform
    var networkName: String? = dgTpAdPlatformDefine
    val adType: DGAdType? = dgAdType
    var adGrade: DGAdGrade? = dgAdGrade
    /**
     * ecpm is per thousand impressions and revenue is per impression, so an ecpm of 2.0
     * corresponds to a revenue of 0.002.
     */
    var ecpm: Double? = dgAdPrice
    var revenue: Double = dgCostPrice
    val unitId: String? = dgAdUnitId
    val networkUnitId: String? = dgNetworkAdUnitId
    val adMedian: DGAdMedian = dgAdMedian
    val cacheTime: Long? = dgLoadTime
    /** 是否为补贴（非自有收益）平台的广告。 */
    var isSubs: Boolean = isRevenuePlatform

    /**
     * Leaves out revenue and token, so callers that need revenue print it separately.
     */
    override fun toString(): String =
        "DGAdInfo(adType=$adType, median=$adMedian, platform=$platform, network=$networkName, " +
            "unitId=$unitId, grade=$adGrade, ecpm=$ecpm, transactionId=$transactionId)"
}
