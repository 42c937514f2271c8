/*
 * Writes a fixed list of ad-network wrapper and SDK versions to the debug log under the tag
 * "version", so a running build reports which adapter versions it bundles. Nothing is read or
 * computed: each call emits the same hard-coded lines in the same order. The object holds no
 * state, so it can be called any number of times from anywhere.
 */
package com.melteno.lowmediationcombine

import com.melteno.googlead.common.utils.DGAdLog

object GeneratedVersionLogs {
    /**
     * Logs four lines per network, five for one group: a wrapper version and an SDK version with
     * Chinese labels, then the same two values under English snake_case keys. In every group the
     * adapter value equals the wrapper value, and the two SDK values match.
     */
    fun logVersions() {
        // This first line describes the combined package itself and has no paired SDK lines; it
        // carries the same "-ad_material_collection.1" suffix as most wrapper builds.
        DGAdLog.d("version", "lowmediation combine自家封装版本 : 1.3.0-ad_material_collection.1")
        DGAdLog.d("version", "chartboost自家封装版本 : 9.12.1.0-ad_material_collection.1")
        DGAdLog.d("version", "chartboost版本 : 9.12.1.0")
        DGAdLog.d("version", "chartboost_adapter_version : 9.12.1.0-ad_material_collection.1")
        DGAdLog.d("version", "chartboost_version : 9.12.1.0")
        DGAdLog.d("version", "bytedance自家封装版本 : 8.1.0.3.0-ad_material_collection.1")
        DGAdLog.d("version", "bytedance版本 : 8.1.0.3.0")
        DGAdLog.d("version", "bytedance_adapter_version : 8.1.0.3.0-ad_material_collection.1")
        DGAdLog.d("version", "bytedance_version : 8.1.0.3.0")
        DGAdLog.d("version", "vungle自家封装版本 : 7.7.4.0-ad_material_collection.1")
        DGAdLog.d("version", "vungle版本 : 7.7.4.0")
        DGAdLog.d("version", "vungle_adapter_version : 7.7.4.0-ad_material_collection.1")
        DGAdLog.d("version", "vungle_version : 7.7.4.0")
        DGAdLog.d("version", "verve自家封装版本 : 3.7.1.0-ad_material_collection.1")
        DGAdLog.d("version", "verve版本 : 3.7.1.0")
        DGAdLog.d("version", "verve_adapter_version : 3.7.1.0-ad_material_collection.1")
        DGAdLog.d("version", "verve_version : 3.7.1.0")
        // In this group the wrapper and SDK versions are identical and have no suffix, as in two
        // later groups, so all four lines repeat one value.
        DGAdLog.d("version", "smaato自家封装版本 : 23.1.0.0")
        DGAdLog.d("version", "smaato版本 : 23.1.0.0")
        DGAdLog.d("version", "smaato_adapter_version : 23.1.0.0")
        DGAdLog.d("version", "smaato_version : 23.1.0.0")
        DGAdLog.d("version", "bigo自家封装版本 : 5.3.0.1.1-ad_material_collection.1")
        DGAdLog.d("version", "bigo版本 : 5.3.0.1")
        DGAdLog.d("version", "bigo_adapter_version : 5.3.0.1.1-ad_material_collection.1")
        DGAdLog.d("version", "bigo_version : 5.3.0.1")
        DGAdLog.d("version", "moloco自家封装版本 : 4.4.0.0.0.0-ad_material_collection.1")
        DGAdLog.d("version", "moloco版本 : 4.4.0.0")
        DGAdLog.d("version", "moloco_adapter_version : 4.4.0.0.0.0-ad_material_collection.1")
        DGAdLog.d("version", "moloco_version : 4.4.0.0")
        DGAdLog.d("version", "columbus自家封装版本 : 13.0.1.2.2-ad_material_collection.1")
        DGAdLog.d("version", "columbus版本 : 13.0.1.2")
        DGAdLog.d("version", "columbus_adapter_version : 13.0.1.2.2-ad_material_collection.1")
        DGAdLog.d("version", "columbus_version : 13.0.1.2")
        DGAdLog.d("version", "zMaticoo自家封装版本 : 2.0.5.0.0-ad_material_collection.1")
        DGAdLog.d("version", "zMaticoo版本 : 2.0.5.0")
        DGAdLog.d("version", "zMaticoo_adapter_version : 2.0.5.0.0-ad_material_collection.1")
        // Only this group logs a fifth entry, max_adapter_version, whose value is the plain SDK
        // version rather than the suffixed adapter version.
        DGAdLog.d("version", "zMaticoo_max_adapter_version : 2.0.5.0")
        DGAdLog.d("version", "zMaticoo_version : 2.0.5.0")
        DGAdLog.d("version", "line自家封装版本 : 3000.1.1.0-ad_material_collection.1")
        DGAdLog.d("version", "line版本 : 3000.1.1.0")
        DGAdLog.d("version", "line_adapter_version : 3000.1.1.0-ad_material_collection.1")
        DGAdLog.d("version", "line_version : 3000.1.1.0")
        DGAdLog.d("version", "ogury自家封装版本 : 6.2.2.0")
        DGAdLog.d("version", "ogury版本 : 6.2.2.0")
        DGAdLog.d("version", "ogury_adapter_version : 6.2.2.0")
        DGAdLog.d("version", "ogury_version : 6.2.2.0")
        DGAdLog.d("version", "serafino自家封装版本 : 1.7.1.0-ad_material_collection.1")
        DGAdLog.d("version", "serafino版本 : 1.7.1.0")
        DGAdLog.d("version", "serafino_adapter_version : 1.7.1.0-ad_material_collection.1")
        DGAdLog.d("version", "serafino_version : 1.7.1.0")
        DGAdLog.d("version", "bluex自家封装版本 : 2.3.13.1")
        DGAdLog.d("version", "bluex版本 : 2.3.13.1")
        DGAdLog.d("version", "bluex_adapter_version : 2.3.13.1")
        DGAdLog.d("version", "bluex_version : 2.3.13.1")
    }
}
