package com.melteno.googlead.common.model

/**
 * 经 "ad_event_router" 发送的广告事件。
 */
class DGAdEvent(val eventName: String, val properties: Map<String, Any?>)
