/*
 * Holds the string keys used with DGRouter for ad events, ad selection mode and ad cache
 * invalidation, plus the max group of keys for cache-filled and start events.
 */
package com.melteno.googlead.common.model

/**
 *  desc: 广告事件同步
 */
object DGRouterConstant {

    /** 广告事件同步事件名 */
    const val AD_EVENT_ROUTER = "ad_event_router"

    /** 广告选择模式同步事件名 */
    const val AD_SELECTED_ROUTER = "ad_selected_router"
    /** 广告缓存失效同步事件名 */
    const val AD_CACHE_INVALIDATE_ROUTER = "ad_cache_invalidate_router"


    // region max
    const val MAX_CACHE_FILLED_ROUTER = "max_cache_filled_router"
    const val MAX_FS_START_ROUTER = "max_fs_start_router"
    const val MAX_RV_START_ROUTER = "max_rv_start_router"
    // endregion

}
