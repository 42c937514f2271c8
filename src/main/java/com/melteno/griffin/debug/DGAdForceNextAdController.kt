/*
 * Rewrites a loaded ad's grade, platform, network name, eCPM, revenue and isSubs flag from debug
 * settings, for ads of one configured type. readForcedAdSpec reads and validates those settings
 * for the ad's type. applyToAdInfo applies the result and tags responseExtras. Both require the
 * debugger flag. A spec marked once removes the enabled key after a single use.
 */
package com.melteno.griffin.debug

import android.os.Bundle
import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdPlatform
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.griffin.obf.ForcedAdSpec

object DGAdForceNextAdController {
    /**
     * Extras key set to true on each rewritten ad; the other constants are debug-setting keys read
     * by readForcedAdSpec.
     */
    const val DEBUG_FORCE_NEXT_AD = "debug_force_next_ad"
    const val FORCE_NEXT_AD_ENABLED = "debug_force_next_ad_enabled"
    const val FORCE_NEXT_AD_ONCE = "debug_force_next_ad_once"
    const val FORCE_NEXT_AD_TYPE = "debug_force_next_ad_type"
    const val FORCE_NEXT_AD_GRADE = "debug_force_next_ad_grade"
    const val FORCE_NEXT_AD_PLATFORM = "debug_force_next_ad_platform"
    const val FORCE_NEXT_AD_PRICE = "debug_force_next_ad_price"

    fun applyToAdInfo(adInfo: DGAdInfo?): Boolean {
        if (!DataTransferStation.settings.isDebuggerEnabled) {
            return false
        }
        adInfo ?: return false
        // Mock ads are never rewritten.
        if (DGAdMockAdController.isMockAd(adInfo)) {
            return false
        }

        val spec = readForcedAdSpec(adInfo.adType) ?: return false
        adInfo.adGrade = spec.grade
        adInfo.platform = spec.platform
        adInfo.networkName = spec.platform.getName()
        adInfo.ecpm = spec.price
        // Revenue is eCPM divided by a thousand: a price of 2.5 gives a revenue of 0.0025.
        adInfo.revenue = spec.price * 0.001
        // isSubs is false for Admob, GoogleAdManager and Facebook, and true for every other
        // platform that passes validation.
        adInfo.isSubs = when (spec.platform) {
            DGAdPlatform.Admob,
            DGAdPlatform.GoogleAdManager,
            DGAdPlatform.Facebook -> false

            else -> true
        }

        // Reuses the existing extras, and creates and attaches a Bundle only when there are none.
        val responseExtras = adInfo.responseExtras ?: Bundle().also {
            adInfo.responseExtras = it
        }
        responseExtras.putBoolean(DEBUG_FORCE_NEXT_AD, true)

        // Removing the enabled key makes later readForcedAdSpec calls return null. once defaults
        // to true, so only an explicit false keeps forcing.
        if (spec.once) {
            DataTransferStation.getDebugSettings().remove(FORCE_NEXT_AD_ENABLED)
        }
        return true
    }

    private fun readForcedAdSpec(adType: DGAdType?): ForcedAdSpec? {
        if (!DataTransferStation.settings.isDebuggerEnabled) {
            return null
        }
        val debugSettings = DataTransferStation.getDebugSettings()
        if (!debugSettings.optBoolean(FORCE_NEXT_AD_ENABLED, false)) {
            return null
        }

        // The default of Unknown.value means an unset type matches only ads typed Unknown.
        val forcedType = debugSettings.optInt(FORCE_NEXT_AD_TYPE, DGAdType.Unknown.value)
        if (adType == null || adType.value != forcedType) {
            return null
        }

        val grade = DGAdGrade.fromValue(debugSettings.optLong(FORCE_NEXT_AD_GRADE, 0L))
        // A missing key reads as 0. A value that matches no entry maps to Unknown.
        val platform = DGAdPlatform.entries
            .firstOrNull { it.value == debugSettings.optLong(FORCE_NEXT_AD_PLATFORM, 0L) }
            ?: DGAdPlatform.Unknown
        val price = debugSettings.optDouble(FORCE_NEXT_AD_PRICE, 0.0)
        // An Unknown grade or platform, or a price of zero or below, turns off forcing for this
        // call and leaves the settings untouched.
        if (grade == DGAdGrade.Unknown || platform == DGAdPlatform.Unknown || price <= 0) {
            return null
        }

        return ForcedAdSpec(
            grade = grade,
            platform = platform,
            price = price,
            once = debugSettings.optBoolean(FORCE_NEXT_AD_ONCE, true)
        )
    }
}
