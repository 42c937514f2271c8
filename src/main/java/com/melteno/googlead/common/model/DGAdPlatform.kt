/*
 * Gives each ad source platform one mask bit.
 */
package com.melteno.googlead.common.model

/**
 * 广告来源平台；value 是位掩码中的一位，宿主用多位的掩码筛选平台。
 */
enum class DGAdPlatform(val value: Long) {
    Unknown(0L),
    Admob(1L),
    GoogleAdManager(1L shl 1),
    Facebook(1L shl 2),
    Unity(1L shl 3),
    Pangle(1L shl 4),
    Mintegral(1L shl 5),
    Fyber(1L shl 6),
    AppLovin(1L shl 7);

    fun getName(): String = name

    /**
     * The mask AppLovin|Admob is 128|1 = 129, so both platforms hit. Unknown has value 0 and never
     * hits.
     */
    fun isHit(mask: Long): Boolean = value and mask != 0L
}
