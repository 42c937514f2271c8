package com.melteno.googlead.common.model

/**
 * 激励视频发放的奖励。
 */
class DGAdReward(val label: String, val amount: Int)
