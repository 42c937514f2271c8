/*
 * Puts interstitials behind AdProvider. Each load uses a new default AdRequest and passes the
 * result or the error code and message to the listener.
 */
package com.melteno.strategy.admob.obf

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

class InterstitialProvider(private val activity: Activity) : AdProvider {
    override fun load(unitId: String, listener: AdProvider.Listener) {
        InterstitialAd.load(activity, unitId, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(interstitialAd: InterstitialAd) = listener.onLoaded(interstitialAd)

            override fun onAdFailedToLoad(loadAdError: LoadAdError) =
                listener.onFailed(loadAdError.code, loadAdError.message)
        })
    }

    override fun show(ad: Any, listener: AdProvider.Listener) {
        // The cast requires an object that came from this provider's load; anything else throws
        // ClassCastException.
        val interstitialAd = ad as InterstitialAd
        // Callbacks are attached before show, so the shown, paid and dismissed events reach the
        // listener.
        interstitialAd.setFullScreenContentCallback(FullScreenForwarder(listener))
        interstitialAd.setOnPaidEventListener { listener.onPaid(it.valueMicros) }
        interstitialAd.show(activity)
    }
}
