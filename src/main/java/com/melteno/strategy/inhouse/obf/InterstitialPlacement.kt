package com.melteno.strategy.inhouse.obf

import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.strategy.inhouse.InHouseHelper

/**
 * The InHouse interstitial placement.
 */
class InterstitialPlacement(placementId: String?, helper: InHouseHelper) :
    Placement(placementId, helper, DGAdType.Interstitial, DGRouterConstant.MAX_FS_START_ROUTER)
