/*
 * Puts rewarded ads behind AdProvider the same way as interstitials, with an extra callback for
 * the earned reward.
 */
package com.melteno.strategy.admob.obf

import android.app.Activity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

class RewardedVideoProvider(private val activity: Activity) : AdProvider {
    override fun load(unitId: String, listener: AdProvider.Listener) {
        RewardedAd.load(activity, unitId, AdRequest.Builder().build(), object : RewardedAdLoadCallback() {
            override fun onAdLoaded(rewardedAd: RewardedAd) = listener.onLoaded(rewardedAd)

            override fun onAdFailedToLoad(loadAdError: LoadAdError) =
                listener.onFailed(loadAdError.code, loadAdError.message)
        })
    }

    override fun show(ad: Any, listener: AdProvider.Listener) {
        val rewardedAd = ad as RewardedAd
        rewardedAd.setFullScreenContentCallback(FullScreenForwarder(listener))
        rewardedAd.setOnPaidEventListener { listener.onPaid(it.valueMicros) }
        // The earned-reward callback becomes onRewarded; the reward item itself is not passed on.
        rewardedAd.show(activity) { listener.onRewarded() }
    }
}
