/*
 * Builds request-cache event data for an ad and hands it on in two ways. attach merges the event's
 * bundle into the ad's response extras, and report also logs the event's parameters. reportDirect
 * logs the parameters, then passes them as JSON under the "ad_request_cache" name to a callback
 * installed through setDirectReporter.
 */
package com.melteno.googlead.event.requestcache

import android.os.Bundle
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.utils.DGAdLog
import org.json.JSONObject

object DGAdRequestCacheReporter {
    private const val TAG = "AdRequestCache"
    /**
     * Stays null until setDirectReporter is called, and passing null removes it again.
     */
    private var directReporter: ((String, String) -> Boolean)? = null

    fun setDirectReporter(reporter: ((String, String) -> Boolean)?) {
        directReporter = reporter
    }

    fun report(adInfo: DGAdInfo, eventInfo: DGAdRequestCacheInfo) {
        attach(adInfo, eventInfo)
        log(eventInfo.toEventParams())
    }

    fun attach(adInfo: DGAdInfo, eventInfo: DGAdRequestCacheInfo) {
        // When the ad has no extras bundle yet, a new one is created and stored back on adInfo, so
        // the merged values stay on the ad.
        val extras = adInfo.responseExtras ?: Bundle().also {
            adInfo.responseExtras = it
        }
        // putAll overwrites any existing extras that share a key with the event bundle.
        extras.putAll(eventInfo.toBundle())
    }

    fun reportDirect(eventParams: Map<String, Any?>): Boolean {
        log(eventParams)
        // With no reporter installed the event is only logged and the result is false.
        val reporter = directReporter ?: return false
        return reporter("ad_request_cache", JSONObject(eventParams).toString())
    }

    private fun log(eventParams: Map<String, Any?>) {
        val logObj = JSONObject().apply {
            put("event_name", "ad_request_cache")
            put("properties", JSONObject(eventParams))
        }
        DGAdLog.d(TAG, logObj.toString())
    }
}
