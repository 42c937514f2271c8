package com.melteno.strategy.inhouse.obf

import com.melteno.googlead.common.model.DGAdType
import com.melteno.strategy.inhouse.InHouseHelper

/**
 * The InHouse interstitial placement.
 */
class InterstitialPlacement(placementId: String?, helper: InHouseHelper) :
    Placement(placementId, helper, DGAdType.Interstitial, "max_fs_start_router")
