/*
 * Logs a named event with its parameters as JSON, then forwards them to a callback installed
 * through setDirectReporter. It returns whether that callback accepted the event.
 */
package com.melteno.googlead.event.router

import com.melteno.googlead.common.utils.DGAdLog
import org.json.JSONObject

object DGAdEventReporter {
    private const val TAG = "DGAdEvent"

    private var directReporter: ((String, String) -> Boolean)? = null

    fun setDirectReporter(reporter: ((String, String) -> Boolean)?) {
        directReporter = reporter
    }

    fun reportDirect(eventName: String, eventParams: Map<String, Any?>): Boolean {
        log(eventName, eventParams)
        // The log line above is written even when no reporter is installed.
        val reporter = directReporter ?: return false
        // Exceptions from the JSON conversion or from the reporter itself are logged and turned
        // into false.
        return try {
            val jsonParams = JSONObject(eventParams).toString()
            reporter(eventName, jsonParams)
        } catch (e: Exception) {
            DGAdLog.e(TAG, "report direct failed: ${e.message.orEmpty()}")
            false
        }
    }

    private fun log(eventName: String, eventParams: Map<String, Any?>) {
        val logObj = JSONObject().apply {
            put("event_name", eventName)
            put("properties", JSONObject(eventParams))
        }
        DGAdLog.d(TAG, logObj.toString())
    }
}
