/*
 * Maps three ad types to their config keys; every other type gets null, meaning no config and no
 * blocking.
 */
package com.melteno.strategy.max.obf

import com.melteno.googlead.common.model.DGAdType

/**
 * 广告类型在配置里的名字（FunctionClose 与各类型配置共用）。
 */
object ChannelType {
    fun keyOf(type: DGAdType): String? = when (type) {
        DGAdType.Interstitial -> "fullscreen"
        DGAdType.RewardedVideo -> "rewardVideo"
        DGAdType.Banner -> "banner"
        else -> null
    }
}
