/*
 * Stand-in for the Meta Audience Network SDK (com.facebook.ads), used under Robolectric; it is not the real SDK.
 * The callbacks that the interstitial and rewarded listeners share.
 */
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
