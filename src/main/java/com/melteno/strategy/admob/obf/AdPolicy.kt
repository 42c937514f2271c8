package com.melteno.strategy.admob.obf

/**
 * 加载策略：哪些广告位值得请求，整轮失败后多久重试。
 */
enum class AdPolicy {
    /**
     * 同类型 MAX 已填充时，只请求配置价格高于该 MAX 广告的广告位；
     * 整轮失败后按加载间隔重试，每连续失败一轮间隔翻倍，最多 8 倍。
     */
    Default;

    fun shouldLoad(unitEcpm: Double, maxEcpm: Double?): Boolean = maxEcpm == null || unitEcpm > maxEcpm

    fun retryDelayMs(intervalMs: Long, failedRounds: Int): Long =
        intervalMs shl (failedRounds - 1).coerceIn(0, 3)
}
