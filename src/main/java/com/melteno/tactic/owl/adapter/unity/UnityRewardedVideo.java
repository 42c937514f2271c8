/*
 * Adapts Unity Ads rewarded placements to DGAdRewardedVideoCustomEvent, with this object acting as
 * its own Unity load and show listener so Unity's callbacks arrive directly here.
 * loadRewardedVideo resolves a placement id through UnityRouter and then either starts SDK
 * initialization, failing that attempt at once, or calls UnityAds.load. The mLoaded flag together
 * with mPlacementId decides isReady. A load success sets the flag; a new load, a completed show or
 * onInvalidate clears it. show needs the load context to be an Activity.
 */
package com.melteno.tactic.owl.adapter.unity;

import android.app.Activity;
import android.content.Context;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.tactic.owl.base.common.DGAdLog;
import com.melteno.tactic.owl.base.event.DGAdRewardedVideoCustomEvent;
import com.melteno.tactic.owl.base.type.DGAdErrorCode;
import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.IUnityAdsLoadListener;
import com.unity3d.ads.IUnityAdsShowListener;
import com.unity3d.ads.UnityAds;

import java.util.Map;

public class UnityRewardedVideo extends DGAdRewardedVideoCustomEvent
        implements IUnityAdsLoadListener, IUnityAdsShowListener {

    /**
     * True only between a load success and the next load, completed show or invalidation.
     */
    private boolean mLoaded = false;

    public static final String DEFAULT_PLACEMENT = "rewardedVideo";
    private String mPlacementId = null;
    private Context mContext = null;

    /**
     * Returns the id resolved by the last load when there is one; otherwise it asks UnityRouter,
     * passing DEFAULT_PLACEMENT as the second argument.
     */
    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        if(mPlacementId != null && !mPlacementId.isEmpty()) {
            return mPlacementId;
        }
        return UnityRouter.placementIdForExtras(extras, DEFAULT_PLACEMENT);
    }

    @Override
    public void loadRewardedVideo(Context context,
                                  Listener adListener,
                                  Map<String, Object> extras) {
        // Reset first so an ad from an earlier load cannot look ready while this load is pending
        // or after it fails.
        mLoaded = false;
        mContext = context;
        setAdListener(adListener);
        if (context == null) {
            DGAdLog.e("context is null");
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
            return;
        }

        mPlacementId = UnityRouter.placementIdForExtras(extras, DEFAULT_PLACEMENT);
        if (!UnityAds.isInitialized()) {
            // The initialization callbacks only log, and nothing here starts a load when
            // initialization finishes, so the caller has to call loadRewardedVideo again.
            UnityRouter.initUnityAds(extras, context, new IUnityAdsInitializationListener() {
                @Override
                public void onInitializationComplete() {
                    // UnityAds initialization complete.
                    DGAdLog.d("UnityRewardedVideo onInitializationComplete");
                }

                @Override
                public void onInitializationFailed(UnityAds.UnityAdsInitializationError error, String message) {
                    if (message != null) {
                        DGAdLog.e("Unity Ads failed to initialize initialize with message: %s", message);
                    }
                }
            });
            // Initialization is still pending, so this load attempt is reported as an internal error
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.INTERNAL_ERROR);
        } else {
            // The result arrives in onUnityAdsAdLoaded / onUnityAdsFailedToLoad
            UnityAds.load(mPlacementId, this);
        }
    }

    @Override
    public boolean isReady() {
        return (mPlacementId != null) && mLoaded;
    }

    @Override
    public void show() {
        if (isReady()) {
            // Results come back through the IUnityAdsShowListener methods on this object; the cast
            // requires the load context to be an Activity.
            UnityAds.show((Activity) mContext, mPlacementId, this);
        } else {
            DGAdLog.e("mRewardedVideo is not Ready!");
            if(getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    @Override
    public void onInvalidate() {
        mLoaded = false;
        mContext = null;
        setAdListener(null);
    }

    @Override
    public void onUnityAdsAdLoaded(String placementId) {
        mLoaded = true;
        if(getAdListener() != null) {
            getAdListener().onRewardedVideoLoadSuccess(DGAdPlatform.Unity);
        }
    }

    @Override
    public void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message) {
        // A failure arriving while an ad is already loaded is dropped, so a ready ad is not
        // reported as failed. Every other failure maps to NO_FILL whatever Unity's error or
        // message.
        if(mLoaded) {
            DGAdLog.e("UnityRewardedVideo skip onUnityAdsFailedToLoad as it's loaded!");
            return;
        }
        if(getAdListener() != null) {
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.NO_FILL);
        }
    }

    @Override
    public void onUnityAdsShowFailure(String placementId, UnityAds.UnityAdsShowError error, String message) {
        // mLoaded is left unchanged here, so isReady can still be true after a failed show.
        if(getAdListener() != null) {
            getAdListener().onRewardedVideoPlaybackError(DGAdErrorCode.VIDEO_PLAYBACK_ERROR);
        }
    }

    @Override
    public void onUnityAdsShowStart(String placementId) {
        if(getAdListener() != null) {
            // A fixed revenue of 0 USD is reported at each show start, alongside the started
            // event.
            getAdListener().onRewardedVideoStarted();
            getAdListener().onRevenuePaid(0, "USD");
        }
    }

    @Override
    public void onUnityAdsShowClick(String placementId) {
        if(getAdListener() != null) {
            getAdListener().onRewardedVideoClicked();
        }
    }

    @Override
    public void onUnityAdsShowComplete(String placementId, UnityAds.UnityAdsShowCompletionState state) {
        // The shown ad is used up, so isReady stays false until the next load succeeds.
        mLoaded = false;
        // Reward and completion go out only for COMPLETED, so a skipped ad yields just the close
        // event. Close is sent in every case.
        if (UnityAds.UnityAdsShowCompletionState.COMPLETED == state) {
            if(getAdListener() != null) {
                getAdListener().onUserRewarded(new DGAdReward("", 0));
            }
            if(getAdListener() != null) {
                getAdListener().onRewardedVideoCompleted();
            }
        }
        if(getAdListener() != null) {
            getAdListener().onRewardedVideoClosed();
        }
    }
}
