/*
 * Receives each paid event with the channel that showed the ad and the revenue.
 */
package com.melteno.googlead.common.listener

/**
 * 广告收益回调。
 */
interface DGAdRevenueListener {
    fun onPaidEvent(showChannel: String, revenue: Double)
}
