package com.melteno.griffin.obf

/**
 * 一个广告位自上次上报以来的请求统计。
 */
data class AdUnitStat(
    val requestCount: Int = 0,
    val fillCount: Int = 0,
    val failCount: Int = 0,
    val failTotalDuration: Long = 0L,
) {
    /** 上报中的一项；cached 表示该广告位当前有缓存，startup 表示是启动时补报的上次会话统计。 */
    fun toReportEntry(key: AdUnitKey, cached: Boolean, startup: Boolean): Map<String, Any?> = mapOf(
        "ad_unit_name" to key.unitId,
        "ad_request_count" to requestCount,
        "ad_request_fill_count" to fillCount,
        "ad_request_fail_count" to failCount,
        "ad_request_fail_total_duration" to failTotalDuration,
        "ad_unit_cached" to cached,
        "is_startup_report" to startup,
    )
}
