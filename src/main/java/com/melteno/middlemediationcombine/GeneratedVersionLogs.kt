/*
 * Writes hard-coded version strings to the debug log under the tag "version". It starts with the
 * combined mediation wrapper version. It then logs a block for each of six ad networks, giving the
 * in-house wrapper version and the SDK version, each repeated under adapter_version and version
 * keys.
 */
package com.melteno.middlemediationcombine

import com.melteno.googlead.common.utils.DGAdLog

object GeneratedVersionLogs {

    /**
     * Takes no input and keeps no state, so every call logs the same lines in the same order.
     */
    fun logVersions() {
        DGAdLog.d(
            "version", "middlemediation combine自家封装版本 : 1.4.0-ad_material_collection.1"
        )
        DGAdLog.d("version", "amazon自家封装版本 : 11.1.0.1-ad_material_collection.1")
        DGAdLog.d("version", "amazon版本 : 11.1.0.1")
        DGAdLog.d("version", "amazon_adapter_version : 11.1.0.1-ad_material_collection.1")
        DGAdLog.d("version", "amazon_version : 11.1.0.1")
        // This block has a fifth line, for a separate aps_version that differs from the SDK
        // version.
        DGAdLog.d("version", "amazon_aps_version : 11.1.0")
        DGAdLog.d("version", "fyber自家封装版本 : 8.4.3.0-ad_material_collection.1")
        DGAdLog.d("version", "fyber版本 : 8.4.3.0")
        DGAdLog.d("version", "fyber_adapter_version : 8.4.3.0-ad_material_collection.1")
        DGAdLog.d("version", "fyber_version : 8.4.3.0")
        DGAdLog.d("version", "mintegral自家封装版本 : 17.1.61.0-ad_material_collection.1")
        DGAdLog.d("version", "mintegral版本 : 17.1.61.0")
        DGAdLog.d("version", "mintegral_adapter_version : 17.1.61.0-ad_material_collection.1")
        DGAdLog.d("version", "mintegral_version : 17.1.61.0")
        DGAdLog.d("version", "unityads自家封装版本 : 4.18.0.0.0-ad_material_collection.1")
        DGAdLog.d("version", "unityads版本 : 4.18.0.0")
        DGAdLog.d("version", "unityads_adapter_version : 4.18.0.0.0-ad_material_collection.1")
        DGAdLog.d("version", "unityads_version : 4.18.0.0")
        // Unlike the other blocks, these wrapper and adapter strings have no
        // ad_material_collection suffix and match the SDK version exactly.
        DGAdLog.d("version", "pubmatic自家封装版本 : 5.1.2.0")
        DGAdLog.d("version", "pubmatic版本 : 5.1.2.0")
        DGAdLog.d("version", "pubmatic_adapter_version : 5.1.2.0")
        DGAdLog.d("version", "pubmatic_version : 5.1.2.0")
        DGAdLog.d("version", "bidmachine自家封装版本 : 3.7.0.0-ad_material_collection.1")
        DGAdLog.d("version", "bidmachine版本 : 3.7.0.0")
        DGAdLog.d("version", "bidmachine_adapter_version : 3.7.0.0-ad_material_collection.1")
        DGAdLog.d("version", "bidmachine_version : 3.7.0.0")
    }
}
