/*
 * Drives a Unity Ads rewarded video using the same load and show flow as the Unity interstitial,
 * with the placement read under "rewardedVideo". Load callbacks set isLoaded and post loaded or
 * no-fill. showAd() needs both a placement and a completed load. Show callbacks are mapped to
 * listener notifications. A show that finishes in the COMPLETED state posts reward, complete and
 * close in that order, while any other finished state posts only the close. A show before load is
 * reported as VIDEO_NOT_AVAILABLE, and an SDK show failure as VIDEO_PLAYBACK_ERROR.
 */
package com.melteno.strategy.inhouse.adapter.unity;

import android.app.Activity;
import android.content.Context;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.obf.AdErrorCode;
import com.melteno.strategy.inhouse.obf.BaseRewardedVideoAdapter;
import com.melteno.strategy.inhouse.obf.RewardedVideoAdapterListener;
import com.melteno.strategy.inhouse.obf.RewardedVideoClickNotifier;
import com.melteno.strategy.inhouse.obf.RewardedVideoCloseNotifier;
import com.melteno.strategy.inhouse.obf.RewardedVideoCompleteNotifier;
import com.melteno.strategy.inhouse.obf.RewardedVideoErrorNotifier;
import com.melteno.strategy.inhouse.obf.RewardedVideoImpressionNotifier;
import com.melteno.strategy.inhouse.obf.RewardedVideoLoadedNotifier;
import com.melteno.strategy.inhouse.obf.RewardedVideoRewardNotifier;
import com.melteno.strategy.inhouse.obf.RewardedVideoShowStartNotifier;
import com.melteno.strategy.inhouse.obf.RewardedVideoUnavailableNotifier;
import com.melteno.strategy.inhouse.obf.UnityAdsHelper;
import com.melteno.strategy.inhouse.obf.UnityRewardedInitCallback;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.HashMap;
import java.util.Map;

/**
 * Acts as its own Unity load and show listener. isLoaded is set only by onUnityAdsAdLoaded and
 * cleared by loadAd() and destroy().
 */
public class UnityRewardedVideo extends BaseRewardedVideoAdapter implements IUnityAdsLoadListener, IUnityAdsShowListener {
    public boolean isLoaded = false;
    public String unitId = null;
    /**
     * Cast to Activity in showAd(). destroy() clears it, so showAd() must follow a new loadAd().
     */
    public Context context = null;

    @Override
    public final String resolvePlacementId(Map extra) {
        if (unitId == null || unitId.isEmpty()) {
            // Placements for this format are looked up under "rewardedVideo", the same key loadAd()
            // uses.
            return UnityAdsHelper.getPlacementId((HashMap)extra, "rewardedVideo");
        }
        return unitId;
    }

    @Override
    public final void showAd() {
        // Requires a placement and a successful load. isLoaded is only cleared by loadAd() or
        // destroy(), not by showing.
        if (unitId != null && isLoaded) {
            // Passing this sends the show results to the onUnityAdsShow* methods of this class.
            UnityAds.show((Activity) context, unitId, this);
        } else {
            DGAdLog.INSTANCE.e("UnityRewardedVideo", "mRewardedVideo is not Ready!");
            if (listener != null) {
                DGAdHandler.INSTANCE.postInMain(new RewardedVideoUnavailableNotifier(listener, listener, AdErrorCode.VIDEO_NOT_AVAILABLE));
            }
        }
    }

    @Override
    public final void loadAd(Context context, RewardedVideoAdapterListener listener, HashMap extras) {

        // Cleared before any check, so every failed or pending load leaves the adapter not ready.
        isLoaded = false;
        this.context = context;
        this.listener = listener;

        if (context == null) {
            DGAdLog.INSTANCE.e("UnityRewardedVideo", "context is null");
            // unitId is left as before on this path, so resolvePlacementId() may still return the
            // earlier placement.
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoErrorNotifier(listener, listener, AdErrorCode.ADAPTER_CONFIGURATION_ERROR));
            return;
        }

        // The placement is updated before the init check, even on the path that fails because the
        // SDK is not initialized.
        unitId = UnityAdsHelper.getPlacementId(extras, "rewardedVideo");
        if (!UnityAds.isInitialized()) {
            // SDK not ready: start initialization and report this load as failed
            UnityAdsHelper.initUnityAds(extras, context, new UnityRewardedInitCallback());
            // The load is not retried after initialization completes. The caller has to call
            // loadAd() again.
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoErrorNotifier(listener, listener, AdErrorCode.INTERNAL_ERROR));
            return;
        }

        // Asynchronous. The result comes back through onUnityAdsAdLoaded or
        // onUnityAdsFailedToLoad.
        UnityAds.load(unitId, this);
    }

    @Override
    public final void destroy() {
        // unitId survives destroy(), so resolvePlacementId() keeps returning the last placement.
        isLoaded = false;
        this.context = null;
        this.listener = null;
    }

    /**
     * 回调 IUnityAdsLoadListener 接口
     */
    @Override
    public final void onUnityAdsAdLoaded(String placement) {
        // Set even without a listener, so readiness does not depend on someone being notified.
        isLoaded = true;
        if (listener != null) {
            // loadedData is reset and the platform set to Unity before the loaded notification is
            // sent.
            listener.loadedData = null;
            listener.adPlatform = DGAdPlatform.Unity;
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoLoadedNotifier(listener, listener));
        }
    }

    @Override
    public final void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        // A failure callback that arrives while isLoaded is true is ignored, so a loaded notice is
        // never followed by no-fill.
        if (isLoaded) {
            DGAdLog.INSTANCE.e("UnityRewardedVideo", "UnityRewardedVideo skip onUnityAdsFailedToLoad as it's loaded!");
            return;
        }

        if (listener != null) {
            // All SDK load errors are reported as NO_FILL. The error and message are not
            // forwarded.
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoErrorNotifier(listener, listener, AdErrorCode.NO_FILL));
        }
    }

    /**
     * 回调 IUnityAdsShowListener 接口
     */
    @Override
    public final void onUnityAdsShowClick(String placementId) {
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoClickNotifier(listener, listener));
        }
    }

    @Override
    public final void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        // Only COMPLETED grants a reward. For example, a SKIPPED state posts just the close, while
        // COMPLETED posts reward, then complete, then close.
        if (UnityAds.UnityAdsShowCompletionState.COMPLETED == state) {
            if (listener != null) {
                // The reward posted here has an empty type and amount 0. No reward values are read
                // from the SDK callback.
                DGAdReward rewardItem = new DGAdReward("" , 0);
                DGAdHandler.INSTANCE.postInMain(new RewardedVideoRewardNotifier(listener, listener, rewardItem));
            }

            if (listener != null) {
                DGAdHandler.INSTANCE.postInMain(new RewardedVideoCompleteNotifier(listener, listener));
            }
        }
        // Posted for every completion state, after any reward and complete notifications.
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoCloseNotifier(listener, listener));
        }
    }

    @Override
    public final void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        if (listener != null) {
            // SDK show failures become VIDEO_PLAYBACK_ERROR, which keeps them distinct from
            // VIDEO_NOT_AVAILABLE for showAd() before load.
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoUnavailableNotifier(listener, listener, AdErrorCode.VIDEO_PLAYBACK_ERROR));
        }
    }

    @Override
    public final void onUnityAdsShowStart(String placementId) {
        if (listener != null) {
            // Show-start is posted before impression, and both are posted on each show start.
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoShowStartNotifier(listener, listener));
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoImpressionNotifier(listener, listener));
        }
    }

}
