/*
 * Drives a Unity Ads interstitial through the base adapter's load, show and destroy calls.
 * loadAd() reads the placement from extras under "video". If the SDK is not initialized, it starts
 * initialization and fails that load. Otherwise it calls UnityAds.load with this object as the
 * load listener. The load callbacks set isLoaded and report loaded or no-fill. showAd() then calls
 * UnityAds.show with this object as the show listener, and the show callbacks turn into click,
 * start, impression and close notifications. Every callback method posts through
 * DGAdHandler.postInMain and does nothing when the listener is null.
 */
package com.melteno.strategy.inhouse.adapter.unity;

import android.app.Activity;
import android.content.Context;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.obf.AdErrorCode;
import com.melteno.strategy.inhouse.obf.AdLogHelper;
import com.melteno.strategy.inhouse.obf.BaseInterstitialAdapter;
import com.melteno.strategy.inhouse.obf.InterstitialAdapterListener;
import com.melteno.strategy.inhouse.obf.InterstitialClickNotifier;
import com.melteno.strategy.inhouse.obf.InterstitialCloseNotifier;
import com.melteno.strategy.inhouse.obf.InterstitialErrorNotifier;
import com.melteno.strategy.inhouse.obf.InterstitialImpressionNotifier;
import com.melteno.strategy.inhouse.obf.InterstitialLoadedNotifier;
import com.melteno.strategy.inhouse.obf.InterstitialShowStartNotifier;
import com.melteno.strategy.inhouse.obf.UnityAdsHelper;
import com.melteno.strategy.inhouse.obf.UnityInterstitialInitCallback;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.HashMap;
import java.util.Map;

/**
 * Unity Ads interstitial adapter that is its own load and show listener. isLoaded is set only by
 * onUnityAdsAdLoaded and is cleared by loadAd() and destroy().
 */
public class UnityInterstitial extends BaseInterstitialAdapter implements IUnityAdsLoadListener, IUnityAdsShowListener {

    /**
     * Not cleared by showing, so a second showAd() after one load reaches UnityAds.show again.
     */
    public boolean isLoaded = false;
    public String unitId = null;
    /**
     * Cast to Activity in showAd(), so it must hold an Activity when an ad is shown.
     */
    public Context context = null;

    @Override
    public final String resolvePlacementId(Map extra) {
        if (unitId == null || unitId.isEmpty()) {
            // The placement is looked up under the "video" type, the same key loadAd() uses.
            return UnityAdsHelper.getPlacementId((HashMap) extra, "video");
        }
        return unitId;
    }

    @Override
    public final void showAd() {

        // unitId can be null when the placement lookup in loadAd() found nothing. In that case the
        // not-ready path runs even if isLoaded were true.
        if (unitId != null && isLoaded) {
            AdLogHelper.appendAndLog(new StringBuilder("UnityInterstitial showInterstitial:"), unitId, DGAdLog.INSTANCE, "UnityInterstitial");
            // Passing this routes the show results into the onUnityAdsShow* methods below.
            UnityAds.show((Activity) context, unitId, this);
        } else {
            DGAdLog.INSTANCE.e("UnityInterstitial", "Attempted to show Unity interstitial video before it was available.");
            if (listener != null) {
                DGAdHandler.INSTANCE.postInMain(new InterstitialCloseNotifier(listener, listener));
            }
        }
    }

    @Override
    public final void loadAd(Context context, InterstitialAdapterListener listener, HashMap extras) {

        // Reset first, so a load that fails or is still pending cannot be shown using the previous
        // load's flag.
        isLoaded = false;
        this.context = context;
        this.listener = listener;

        // Returns before unitId is read, so the placement from an earlier call stays in place.
        if (context == null) {
            DGAdLog.INSTANCE.e("UnityInterstitial", "context is null");
            DGAdHandler.INSTANCE.postInMain(new InterstitialErrorNotifier(listener, listener, AdErrorCode.ADAPTER_CONFIGURATION_ERROR));
            return;
        }

        // The placement is read before the init check, so unitId is updated even when this load
        // fails for lack of initialization.
        unitId = UnityAdsHelper.getPlacementId(extras, "video");
        if (!UnityAds.isInitialized()) {
            // SDK not ready: start initialization and report this load as failed
            UnityAdsHelper.initUnityAds(extras, context, new UnityInterstitialInitCallback());
            // Nothing retries the load after initialization. The caller must call loadAd() again.
            DGAdHandler.INSTANCE.postInMain(new InterstitialErrorNotifier(listener, listener, AdErrorCode.INTERNAL_ERROR));
            return;
        }

        // Asynchronous. The outcome arrives in onUnityAdsAdLoaded or onUnityAdsFailedToLoad.
        UnityAds.load(unitId, this);
    }

    @Override
    public final void destroy() {
        // unitId is kept, so resolvePlacementId() still returns the last placement after
        // destroy().
        isLoaded = false;
        this.context = null;
        this.listener = null;
    }


    /**
     * 回调 IUnityAdsLoadListener 接口
     */
    @Override
    public final void onUnityAdsAdLoaded(String placement) {
        // Set even when no listener is attached, so showAd() can still proceed afterwards.
        isLoaded = true;
        if (listener != null) {
            // loadedData is cleared and the platform tagged Unity before the loaded notification is
            // posted.
            listener.loadedData = null;
            listener.adPlatform = DGAdPlatform.Unity;
            DGAdHandler.INSTANCE.postInMain(new InterstitialLoadedNotifier(listener, listener));
        }
    }

    @Override
    public final void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {

        // A failure callback that arrives while isLoaded is true is dropped, so the listener never
        // hears no-fill after a loaded notice.
        if (isLoaded) {
            DGAdLog.INSTANCE.e("UnityInterstitial", "UnityInterstitial skip onUnityAdsFailedToLoad as it's loaded!");
            return;
        }

        if (listener != null) {
            // Every SDK load error maps to NO_FILL. The error value and message are only available
            // here and are not passed on.
            DGAdHandler.INSTANCE.postInMain(new InterstitialErrorNotifier(listener, listener, AdErrorCode.NO_FILL));
        }

    }

    /**
     * 回调 IUnityAdsShowListener 接口
     */
    @Override
    public final void onUnityAdsShowClick(String placementId) {
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new InterstitialClickNotifier(listener, listener));
        }
    }

    @Override
    public final void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {

        // A close is posted whatever the completion state, whether completed or skipped.
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new InterstitialCloseNotifier(listener, listener));
        }
    }

    @Override
    public final void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        if (listener != null) {
            // A show failure is reported as a close, the same as calling showAd() before the ad is
            // ready.
            DGAdHandler.INSTANCE.postInMain(new InterstitialCloseNotifier(listener, listener));
        }
    }

    @Override
    public final void onUnityAdsShowStart(String placementId) {
        if (listener != null) {
            // Show-start is posted before impression, and both are posted on every show start.
            DGAdHandler.INSTANCE.postInMain(new InterstitialShowStartNotifier(listener, listener));
            DGAdHandler.INSTANCE.postInMain(new InterstitialImpressionNotifier(listener, listener));
        }
    }
}
