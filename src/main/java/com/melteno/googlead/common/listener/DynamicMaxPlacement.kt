/*
 * Controls the ads of one type once DynamicMaxAlgorithm.createPlacement has built it, including
 * showing and banner placement.
 */
package com.melteno.googlead.common.listener

/**
 * DynamicMax 算法为一种广告类型创建的 placement。
 */
interface DynamicMaxPlacement {
    fun loadAd()
    fun pause()
    fun resume()
    fun disableAd()
    fun show(token: String, adPlatform: Long?, transactionId: String?)
    fun hideBanner()
    fun setBannerPosition(isTop: Boolean)
}
