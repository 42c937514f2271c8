package com.melteno.admobadapter

import android.app.Activity
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener
import com.melteno.googlead.common.utils.DGAdLog

/**
 * Google Mobile Ads SDK set-up.
 */
object AdmobHelper {
    @JvmStatic
    fun initAdmob(activity: Activity, isAgreeGDPR: Boolean, listener: OnInitializationCompleteListener) {
        DGAdLog.d("AdmobHelper", "initAdmob isAgreeGDPR=$isAgreeGDPR")
        MobileAds.initialize(activity, listener)
    }
}
