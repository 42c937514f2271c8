/*
 * Names the calculation behind an issue; logName feeds log lines and exception messages.
 */
package com.melteno.nativecore.algo

enum class MaxAlgo02Algorithm(
    val logName: String,
) {
    USER_PROFILE("user_profile"),
    REQUEST_PROBABILITY("request_probability"),
    AD_SLOT_WEIGHT("ad_slot_weight"),
    FAILURE_WEIGHT("failure_weight"),
}
