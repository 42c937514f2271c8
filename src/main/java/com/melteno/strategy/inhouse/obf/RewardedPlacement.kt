package com.melteno.strategy.inhouse.obf

import com.melteno.googlead.common.model.DGAdType
import com.melteno.strategy.inhouse.InHouseHelper

/**
 * The InHouse rewarded-video placement.
 */
class RewardedPlacement(placementId: String?, helper: InHouseHelper) :
    Placement(placementId, helper, DGAdType.RewardedVideo, "max_rv_start_router")
