/*
 * Writes a fixed set of version labels to the debug log under the "version" tag; every string is a
 * literal, so the output changes only when this source changes.
 */
package com.melteno.bigmediationcombine

import com.melteno.googlead.common.utils.DGAdLog

object GeneratedVersionLogs {
    /**
     * Keeps no state, so each call writes all seventeen entries again. Calling it twice duplicates
     * the log output.
     */
    fun logVersions() {
        // The combine module's entry comes first, then four entries for each network, mixing
        // labelled and key-style lines.
        DGAdLog.d("version", "bigmediation combine自家封装版本 : 1.3.2-ad_material_collection.1")
        DGAdLog.d("version", "applovin自家封装版本 : 13.3.1.1-ad_material_collection.1")
        DGAdLog.d("version", "applovin版本 : 13.3.1")
        DGAdLog.d("version", "applovin_adapter_version : 13.3.1.1-ad_material_collection.1")
        DGAdLog.d("version", "applovin_version : 13.3.1")
        DGAdLog.d("version", "admob自家封装版本 : 24.5.0.1.1-ad_material_collection.1")
        DGAdLog.d("version", "admob版本 : 24.5.0.1")
        DGAdLog.d("version", "admob_version : 24.5.0.1")
        DGAdLog.d("version", "admob_adapter_version : 24.5.0.1.1-ad_material_collection.1")
        DGAdLog.d("version", "googleAdManager自家封装版本 : 24.5.0.0.0-ad_material_collection.1")
        DGAdLog.d("version", "googleAdManager版本 : 24.5.0.0")
        DGAdLog.d("version", "googleAdManager_adapter_version : 24.5.0.0.0-ad_material_collection.1")
        DGAdLog.d("version", "googleAdManager_version : 24.5.0.0")
        DGAdLog.d("version", "facebook自家封装版本 : 6.22.0.0.0-ad_material_collection.1")
        DGAdLog.d("version", "facebook版本 : 6.22.0.0")
        DGAdLog.d("version", "facebook_adapter_version : 6.22.0.0.0-ad_material_collection.1")
        DGAdLog.d("version", "facebook_version : 6.22.0.0")
    }
}
