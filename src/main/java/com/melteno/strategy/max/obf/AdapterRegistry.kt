/*
 * Keeps the ChannelType passed to the latest register call. It uses that to turn an ad type into
 * the config key that AdapterChannelBlocker checks against a network and unit id.
 */
package com.melteno.strategy.max.obf

import com.melteno.googlead.common.model.DGAdType
import com.melteno.strategy.max.AdapterChannelBlocker

/**
 * 广告填充时的渠道屏蔽查询：按注册的渠道类型找到 FunctionClose 配置项，交给 AdapterChannelBlocker 判断。
 */
object AdapterRegistry {
    private var channelType: ChannelType? = null

    fun register(type: ChannelType) {
        channelType = type
    }

    // 未注册时不屏蔽
    fun isBlocked(adType: DGAdType, network: String, unitId: String?): Boolean {
        // Null when nothing is registered or the ad type has no key, so the fill is not blocked.
        val key = channelType?.keyOf(adType) ?: return false
        return AdapterChannelBlocker.isBlocked(key, network, unitId)
    }
}
