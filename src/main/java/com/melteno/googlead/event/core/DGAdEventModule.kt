/*
 * Runs the event module's startup: logs the event version, initializes the request-cache tracker
 * and the Algo02 router handler with the given context, then registers the event router bridge.
 */
package com.melteno.googlead.event.core

import android.content.Context

import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.event.algo02.DGAdAlgo02RouterHandler
import com.melteno.googlead.event.requestcache.DGAdRequestCacheTracker
import com.melteno.googlead.event.router.DGAdEventRouterBridge

object DGAdEventModule {

    fun install(context: Context) {
        DGAdLog.d("Version", "event version : 4.0.0")
        DGAdRequestCacheTracker.initialize(context)
        DGAdAlgo02RouterHandler.initialize(context)
        DGAdEventRouterBridge.register()
    }
}
