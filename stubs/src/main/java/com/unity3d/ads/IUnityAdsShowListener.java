/*
 * Stand-in for the Unity Ads SDK (com.unity3d.ads), used under Robolectric; it is not the real SDK.
 * The shape UnityInterstitial / UnityRewardedVideo implement for UnityAds.show.
 */
package com.unity3d.ads;

public interface IUnityAdsShowListener {
    void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message);

    void onUnityAdsShowStart(String placementId);

    void onUnityAdsShowClick(String placementId);

    void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state);
}
