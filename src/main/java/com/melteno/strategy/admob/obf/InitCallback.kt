/*
 * When the AdMob SDK reports ready, reports init complete to the shared listener and starts every
 * slot. A slot ignores a start it has already had.
 */
package com.melteno.strategy.admob.obf

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.strategy.admob.AdmobHelper

/** AdMob SDK 初始化完成后启动各广告类型的 Slot。 */
class InitCallback(private val helper: AdmobHelper) : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus) {
        DGAdLog.d("AdmobHelper", "AdMob SDK 初始化完成，启动 ${helper.adTypeSlots.keys}")
        DGAdHandler.adManagerListener.onSdkInitComplete("Admob")
        helper.adTypeSlots.values.forEach { it.start() }
    }
}
