/*
 * Stand-in for the Unity Ads SDK (com.unity3d.ads), used under Robolectric; it is not the real SDK.
 * The type UnityAdsHelper.initUnityAds(extras, context, listener) takes; UnityInterstitialInitCallback and
 * UnityRewardedInitCallback implement it (shape as in the project's owl UnityRewardedVideo, lines 59-67).
 */
package com.unity3d.ads;

public interface IUnityAdsInitializationListener {
    void onInitializationComplete();

    void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message);
}
