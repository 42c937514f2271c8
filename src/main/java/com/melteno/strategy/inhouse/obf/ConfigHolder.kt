package com.melteno.strategy.inhouse.obf

import com.melteno.googlead.common.model.DGAdType
import org.json.JSONObject

/**
 * The InHouse config the placements read. Each ad type's config sits under a key "<type>_<n>":
 * "rewardedvideo_0", "fullscreen_0".
 */
class ConfigHolder {
    var json = JSONObject()

    companion object {
        var instance: ConfigHolder? = null

        /** The ad type a config key is for, or null when the key is not an ad type's config. */
        fun parseAdType(key: String): DGAdType? = when (key.substringBefore('_')) {
            "rewardedvideo" -> DGAdType.RewardedVideo
            "fullscreen" -> DGAdType.Interstitial
            else -> null
        }
    }
}
