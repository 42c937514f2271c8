/*
 * Defines the event names, property keys and operation values for tracking request and cache
 * decisions, and delivers DGAdEvent objects through the router. notify does not write to the
 * router itself; it hands a block to DGAdHandler.postInMain, and that block stores the event in
 * DGRouter under AD_EVENT_ROUTER.
 */
package com.melteno.googlead.common.model

import com.melteno.googlead.common.utils.DGAdHandler

object DGAdAlgo02Event {
    const val EVENT_REQUEST_CACHE_TRACK = "max_algo_02_request_cache_track"
    const val EVENT_REQUEST_DECISION_TRACK = "max_algo_02_request_decision_track"

    const val PROPERTY_INVENTORY = "inventory"
    const val PROPERTY_TRANSACTION_ID = "transaction_id"
    const val PROPERTY_OPERATION = "operation"
    const val PROPERTY_REASON = "reason"
    const val PROPERTY_CHANGED_AD = "changed_ad"
    const val PROPERTY_AD_UNIT_STATE = "ad_unit_state"
    const val PROPERTY_SLOT_STATES = "slot_states"
    const val PROPERTY_AD_UNIT_NAME = "ad_unit_name"
    const val PROPERTY_AD_TYPE = "ad_type"
    const val PROPERTY_REQUEST_RANDOM_VALUE = "request_random_value"
    const val PROPERTY_AD_UNIT_RANDOM_VALUE = "ad_unit_random_value"
    const val PROPERTY_REQUEST_PROBABILITY = "request_probability"

    const val OP_REQUEST_START = "request_start"
    const val OP_REQUEST_SELECTED = "request_selected"
    const val OP_CACHE_ADDED = "cache_added"
    const val OP_REQUEST_FAIL = "request_fail"
    const val OP_DISPLAY_SUCCESS = "display_success"
    const val OP_DISPLAY_FAIL = "display_fail"
    const val OP_PROBABILITY_MISS = "probability_miss"
    const val OP_SLOT_STATE_SNAPSHOT = "slot_state_snapshot"
    const val OP_AD_UNIT_UNAVAILABLE = "ad_unit_unavailable"
    const val OP_CACHE_INVALIDATED = "cache_invalidated"
    const val OP_CACHE_CONSUME_PENDING = "cache_consume_pending"
    const val OP_REQUEST_SUCCESS = "request_success"

    @JvmStatic
    fun notify(event: DGAdEvent) {
        // The router write happens only when DGAdHandler runs the posted block, not directly
        // inside notify.
        DGAdHandler.postInMain {
            DGRouter.setValue(DGRouterConstant.AD_EVENT_ROUTER, event)
        }
    }
}
