/*
 * Subscribes once to the ad-event router channel and sends each DGAdEvent along a chain. The
 * algo02 handler is tried first, then the request-cache handler. If neither returns true, the
 * event goes to the generic direct reporter.
 */
package com.melteno.googlead.event.router

import com.melteno.googlead.common.listener.RouterListener
import com.melteno.googlead.common.model.DGAdEvent
import com.melteno.googlead.common.model.DGRouter
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.googlead.event.algo02.DGAdAlgo02RouterHandler

object DGAdEventRouterBridge {
    /**
     * Makes repeated register calls do nothing after the first one.
     */
    private var registered = false

    private val routerListener = RouterListener { data ->
        val event = data as? DGAdEvent ?: return@RouterListener
        if (DGAdAlgo02RouterHandler.handle(event)) return@RouterListener
        if (DGAdRequestCacheRouterHandler.handle(event)) return@RouterListener
        DGAdEventReporter.reportDirect(event.eventName, event.properties)
    }

    fun register() {
        if (registered) return
        DGRouter.addObserver(DGRouterConstant.AD_EVENT_ROUTER, routerListener)
        registered = true
    }
}
