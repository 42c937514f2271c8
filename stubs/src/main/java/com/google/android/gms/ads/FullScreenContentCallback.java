/*
 * Stand-in for the Google Mobile Ads SDK, used under Robolectric. It is not the real SDK.
 *
 * Told the stages of one show of an interstitial or rewarded ad, in this order, each posted on
 * the main looper: onAdShowedFullScreenContent, onAdImpression, then onAdDismissedFullScreenContent
 * (a rewarded ad reports its reward between the last two). Subclasses override what they need.
 */
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdShowedFullScreenContent() {}

    public void onAdImpression() {}

    public void onAdDismissedFullScreenContent() {}
}
