/*
 * Identifies the mediation an ad came through; DGAdInfo uses Unknown as its default.
 */
package com.melteno.googlead.common.model

/**
 * 加载广告的聚合（mediation）。
 */
enum class DGAdMedian {
    Admob,
    Max,
    Facebook,
    InHouse,
    Unknown
}
