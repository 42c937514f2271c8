/*
 * Writes a fixed list of bundled component and adapter version strings to the debug log under the
 * tag "version"; it reads no input and keeps no state.
 */
package com.melteno.russiamediationcombine

import com.melteno.googlead.common.utils.DGAdLog

object GeneratedVersionLogs {
    /**
     * Each call logs the same ten lines in the same order, so calling it twice repeats them all.
     */
    fun logVersions() {
        DGAdLog.d("version", "russiamediation combine自家封装版本 : 1.3.0-ad_material_collection.1")
        DGAdLog.d("version", "yandex自家封装版本 : 7.18.5.0-ad_material_collection.1")
        DGAdLog.d("version", "yandex版本 : 7.18.5.0")
        DGAdLog.d("version", "yandex_adapter_version : 7.18.5.0-ad_material_collection.1")
        DGAdLog.d("version", "yandex_version : 7.18.5.0")
        DGAdLog.d("version", "taurusx自家封装版本 : 1.16.3.1-ad_material_collection.1")
        DGAdLog.d("version", "taurusx版本 : 1.7.3")
        DGAdLog.d("version", "taurusx_adapter_version : 1.16.3.1-ad_material_collection.1")
        DGAdLog.d("version", "taurusx_max_adapter_version : 1.16.3.1")
        DGAdLog.d("version", "taurusx_version : 1.7.3")
    }
}
