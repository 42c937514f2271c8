/*
 * Stand-in for the Unity Ads SDK (com.unity3d.ads), used under Robolectric; it is not the real SDK.
 * The shape UnityInterstitial / UnityRewardedVideo implement for UnityAds.load.
 */
package com.unity3d.ads;

public interface IUnityAdsLoadListener {
    void onUnityAdsAdLoaded(String placementId);

    void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
