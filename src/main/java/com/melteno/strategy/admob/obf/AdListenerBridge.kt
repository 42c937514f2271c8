package com.melteno.strategy.admob.obf

import com.melteno.googlead.common.listener.DGAdManagerListener

/** Slot 的广告事件经它交给宿主与统一缓存（DGAdHandler.adManagerListener）。 */
class AdListenerBridge(listener: DGAdManagerListener) : DGAdManagerListener by listener
