/*
 * Stores, for each ad type key, a map from channel to a semicolon-separated list of unit ids, and
 * answers whether a channel, or one unit on it, is blocked. update replaces a whole key's map in a
 * ConcurrentHashMap, so updates and lookups may come from different threads; until a key is
 * updated, lookups for it report not blocked. Both isBlocked overloads first run
 * findAdTypesWithEmptyConfig, which blocks a channel everywhere if its value is empty under any of
 * the four ad types. The two-argument overload runs that check only for "init". After that check,
 * both overloads look up the ad type key and then the channel.
 */
package com.melteno.strategy.max

import android.util.Log
import com.melteno.googlead.common.utils.DGAdLog
import java.util.concurrent.ConcurrentHashMap

object AdapterChannelBlocker {

    // key = adTypeKey（init / banner / fullscreen / rewardVideo / native）
    // value = FunctionClose 的 Map, key=渠道 value=以 ; 分隔的 adUnitId
    private val blockedChannels = ConcurrentHashMap<String, Map<String, String>>()

    /**
     * 更新屏蔽信息
     */
    fun update(adTypeKey: String, channels: Map<String, String>) {
        // The new map replaces the old one for this key, with no merging, so a channel left out of
        // the new map is unblocked for this key.
        blockedChannels[adTypeKey] = channels
        logInfo("update [$adTypeKey] FunctionClose channels: $channels")
    }

    /**
     * 判断某渠道是否被屏蔽（旧签名, 不带 unitId）
     */
    @JvmStatic
    fun isBlocked(adTypeKey: String, platform: String): Boolean {
        // 针对 init 配置项，只要任意广告类型的 FunctionClose 内该渠道为空字符串，则屏蔽
        if (adTypeKey == "init") {
            // "init" is not among the four scanned types, so an empty channel value under "init"
            // alone does not trigger this branch.
            val hitAdTypes = findAdTypesWithEmptyConfig(platform)
            if (hitAdTypes.isNotEmpty()) {
                logInfo("isBlocked2 [init/$platform] blocked=true reason=any empty FunctionClose, hitAdTypes=$hitAdTypes")
                return true
            }
        }

        val map = blockedChannels[adTypeKey]
        if (map == null) {
            logInfo("isBlocked2 [$adTypeKey/$platform] miss adTypeKey, configuredKeys=${blockedChannels.keys}")
            return false
        }

        if (!map.containsKey(platform)) {
            logInfo("isBlocked2 [$adTypeKey/$platform] miss platform, configuredPlatforms=${map.keys}")
            return false
        }

        // 旧签名兼容：无 unitId 信息，仅按渠道命中做粗粒度屏蔽。
        logInfo("isBlocked2 [$adTypeKey/$platform] blocked=true reason=legacy 2-arg fallback")
        // Without a unit id, any listed channel is blocked, even if its value names particular
        // units.
        return true
    }

    /**
     * 扫描 banner/fullscreen/rewardVideo/native 的 FunctionClose,
     * 返回该渠道值为空字符串的所有广告类型列表
     */
    fun findAdTypesWithEmptyConfig(platform: String): ArrayList<String> {
        val hitAdTypes = ArrayList<String>()
        for (adType in listOf("banner", "fullscreen", "rewardVideo", "native")) {
            val channels = blockedChannels[adType]
            // This is null when the type is not configured or lacks the channel, so only a value
            // that is present but blank counts; for example "  " trims to "" and hits, while "a;b"
            // does not.
            val channelValueStr = channels?.get(platform)?.trim()
            if (channelValueStr != null && channelValueStr.isEmpty()) {
                hitAdTypes.add(adType)
            }
        }
        return hitAdTypes
    }

    /**
     * 判断某渠道是否被屏蔽（新签名, 带 unitId）
     *
     * 逻辑说明：
     * - 如果任意广告类型的 FunctionClose 中该渠道对应配置为空字符串，则屏蔽
     * - 否则按 ; 分割出该渠道配置的广告位，若包含 unitId，则屏蔽，不包含，则不屏蔽
     * - 如果该渠道配置为空白，则屏蔽该渠道所有广告位
     */
    @JvmStatic
    fun isBlocked(adTypeKey: String, platform: String, unitId: String?): Boolean {
        // This check ignores adTypeKey, so an empty value under banner also blocks the same
        // channel for native and init requests.
        val hitAdTypes = findAdTypesWithEmptyConfig(platform)
        if (hitAdTypes.isNotEmpty()) {
            logInfo("isBlocked3 [$adTypeKey/$platform/$unitId] blocked=true reason=any empty FunctionClose, hitAdTypes=$hitAdTypes")
            return true
        }

        val map = blockedChannels[adTypeKey]
        if (map == null) {
            logInfo("isBlocked3 [$adTypeKey/$platform/$unitId] miss adTypeKey, configuredKeys=${blockedChannels.keys}")
            return false
        }

        if (!map.containsKey(platform)) {
            logInfo("isBlocked3 [$adTypeKey/$platform/$unitId] miss platform, configuredPlatforms=${map.keys}")
            return false
        }

        val unitIdFromConfigRaw = map[platform]?.trim()
        // The four scanned types already return above for empty values, so this branch mostly
        // serves other keys such as "init".
        if (unitIdFromConfigRaw.isNullOrBlank()) {
            logInfo("isBlocked3 [$adTypeKey/$platform/$unitId] blocked=true reason=no unitId, block all")
            return true
        }
        // A null unitId becomes "", and the filter below drops empty entries, so a missing unit id
        // is never blocked here.
        val runtimeUnitId = (unitId ?: "").trim()
        // Each entry is stripped of brackets and quotes; for example, ["u1"; 'u2' ;;] splits into
        // ["u1", 'u2', "" and ], and gives {u1, u2}.
        val configuredUnitIds = unitIdFromConfigRaw
            .split(";")
            .map { raw ->
                raw.trim().trim('[', ']', '"', '\'').trim()
            }
            .filter { it.isNotEmpty() }
            .toSet()

        val blocked = configuredUnitIds.contains(runtimeUnitId)
        logInfo("isBlocked3 [$adTypeKey/$platform] configuredUnitIds=$configuredUnitIds runtimeUnitId=$runtimeUnitId blocked=$blocked")
        return blocked
    }

    /**
     * Each message is written both to DGAdLog and to Logcat at info level.
     */
    private fun logInfo(message: String) {
        DGAdLog.d("AdapterChannelBlocker", message)
        Log.i("AdapterChannelBlocker", message)
    }
}
