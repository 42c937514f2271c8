package com.melteno.strategy.inhouse.obf

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.strategy.inhouse.InHouseHelper

/**
 * Once AdMob is initialised, InHouse is initialised too and its placements may start.
 */
class AdmobInitListener(private val helper: InHouseHelper) : OnInitializationCompleteListener {
    override fun onInitializationComplete(initializationStatus: InitializationStatus) {
        DGAdHandler.adManagerListener.onSdkInitComplete("InHouse")
        helper.initialized = true
        helper.startIfReady()
    }
}
