/*
 * Stand-in for the Meta Audience Network SDK (com.facebook.ads), used under Robolectric; it is not the real SDK.
 * Written from the project's callers (strategy/inhouse/adapter/facebook/*), which take an Ad in every listener
 * callback and call nothing on it. InterstitialAd and RewardedVideoAd pass themselves.
 */
package com.facebook.ads;

public interface Ad {
}
