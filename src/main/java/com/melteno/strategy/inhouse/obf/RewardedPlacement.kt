package com.melteno.strategy.inhouse.obf

import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DGRouterConstant
import com.melteno.strategy.inhouse.InHouseHelper

/**
 * The InHouse rewarded-video placement.
 */
class RewardedPlacement(placementId: String?, helper: InHouseHelper) :
    Placement(placementId, helper, DGAdType.RewardedVideo, DGRouterConstant.MAX_RV_START_ROUTER)
