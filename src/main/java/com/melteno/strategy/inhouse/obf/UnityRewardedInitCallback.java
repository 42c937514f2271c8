/*
 * Listener handed to UnityAds.initialize that only logs the result under the UnityRewardedVideo
 * tag. Success gives a debug line; failure gives an error line carrying the error and message.
 */
package com.melteno.strategy.inhouse.obf;

import com.melteno.googlead.common.utils.DGAdLog;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

/**
 * Logs the outcome of the Unity Ads initialisation started by UnityRewardedVideo.
 */
public class UnityRewardedInitCallback implements IUnityAdsInitializationListener {
    @Override
    public void onInitializationComplete() {
        DGAdLog.INSTANCE.d("UnityRewardedVideo", "UnityAds initialization complete");
    }

    @Override
    public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
        // No retry and no ad-listener call happen on failure.
        DGAdLog.INSTANCE.e("UnityRewardedVideo", "UnityAds initialization failed: " + error + " " + message);
    }
}
