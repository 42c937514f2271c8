package com.melteno.strategy.inhouse.obf

import org.json.JSONObject

/**
 * The InHouse mediation config InHouseHelper was started with.
 */
class HouseConfig(val json: JSONObject)
