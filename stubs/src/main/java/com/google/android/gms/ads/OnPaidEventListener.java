/*
 * Stand-in for the Google Mobile Ads SDK, used under Robolectric. It is not the real SDK.
 *
 * Told the revenue of a shown ad, once per show, right after its impression, and only when the
 * ad unit id carries a revenue (see InterstitialAd and RewardedAd).
 */
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
