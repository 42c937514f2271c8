/*
 * Sends a named event's JSON parameters through an injected track function, but only when the
 * injected shouldSend check allows that event name. It can also take the JSON from the ad's
 * response extras, where it is stored under a key equal to the event name.
 */
package com.melteno.googlead.event.ta

import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.utils.DGAdLog

class DGAdTAReporter(
    private val shouldSend: (String) -> Boolean,
    private val track: (String, String) -> Boolean
) {
    fun trackEventFromExtras(adInfo: DGAdInfo, eventName: String): Boolean {
        // A missing extras bundle, a missing key or a blank string all return false without
        // calling shouldSend.
        val paramsJson = adInfo.responseExtras?.getString(eventName)?.takeIf { it.isNotBlank() }
            ?: return false
        return trackEvent(eventName, paramsJson)
    }

    fun trackEvent(eventName: String, paramsJson: String?): Boolean {
        // Blank or null parameters are rejected before the switch is checked.
        if (paramsJson.isNullOrBlank()) return false
        if (!shouldSend(eventName)) {
            DGAdLog.d(TAG, "线上配置不需要发送TA事件")
            return false
        }
        // The result is whatever track returns; an exception thrown by track is logged and
        // reported as false.
        return try {
            DGAdLog.d(TAG, "track $eventName params: $paramsJson")
            track(eventName, paramsJson)
        } catch (e: Exception) {
            DGAdLog.e(TAG, "track $eventName failed: ${e.message}")
            false
        }
    }

    private companion object {
        private const val TAG = "DGAdTA"
    }
}
