/*
 * Stand-in for the Google Mobile Ads SDK, used under Robolectric. It is not the real SDK.
 *
 * Answered on the main looper by InterstitialAd.load: onAdLoaded with the ad on a fill,
 * onAdFailedToLoad on a no-fill (rules in InterstitialAd). Subclasses override what they need.
 */
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
