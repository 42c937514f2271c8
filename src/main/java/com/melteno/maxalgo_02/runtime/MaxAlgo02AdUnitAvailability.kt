/*
 * Tells whether an ad unit may send a request now, or why it may not.
 */
package com.melteno.maxalgo_02.runtime

/**
 * 一个广告位此刻能否发起请求；除 REQUESTABLE 外都是不可请求的原因。
 */
enum class MaxAlgo02AdUnitAvailability {
    REQUESTABLE,
    POLICY_BLOCKED,
    REQUESTING,
    COOLDOWN,
    SATURATED,
    SHIELDED,
}
