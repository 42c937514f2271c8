/*
 * Connects the Facebook Audience Network rewarded video to the in-house mediation layer. loadAd
 * builds a fresh ad with this object as its listener, and SDK callbacks post notifier runnables to
 * the main thread. Two flags hold extra state. playing separates playback errors from load errors.
 * closed ensures a close is reported once, even when only the activity-destroyed callback arrives.
 * A 45-minute timeout is set on load and cancelled on show, impression, error or destroy.
 */
package com.melteno.strategy.inhouse.adapter.facebook;

import android.content.Context;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.obf.AdErrorCode;
import com.melteno.strategy.inhouse.obf.AdErrorMapper;
import com.melteno.strategy.inhouse.obf.BiddingKitInitializer;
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
import com.melteno.strategy.inhouse.obf.RewardedVideoTimeoutTask;
import com.melteno.strategy.inhouse.obf.RewardedVideoUnavailableNotifier;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdExtendedListener;

import java.util.HashMap;
import java.util.Map;

public class FacebookRewardedVideo extends BaseRewardedVideoAdapter implements RewardedVideoAdExtendedListener {

    private static final String TAG = "FacebookRewardedVideo";

    /**
     * True from show() until completion, close or error; onError reads it to choose which failure
     * to report.
     */
    public boolean playing = false;
    /**
     * Lets onRewardedVideoActivityDestroyed send a close only when onRewardedVideoClosed has not
     * already run for this load.
     */
    public boolean closed = false;
    public String placementId = null;
    public RewardedVideoAd rewardedVideoAd = null;
    public RewardedVideoTimeoutTask timeoutTask = null;

    /**
     * Uses the id stored by the last loadAd if it is non-empty, otherwise the extras entry,
     * otherwise null.
     */
    @Override
    public final String resolvePlacementId(Map<String, String> extras) {
        if (placementId != null && !placementId.isEmpty()) {
            return placementId;
        }
        if (extras.containsKey("platform_placement_id")) {
            return extras.get("platform_placement_id");
        }
        return null;
    }

    @Override
    public final void showAd() {
        // Unlike the interstitial, an unusable ad is reported as VIDEO_NOT_AVAILABLE rather than
        // as a close.
        if (rewardedVideoAd == null || !rewardedVideoAd.isAdLoaded() || rewardedVideoAd.isAdInvalidated()) {
            if (rewardedVideoAd == null) {
                DGAdLog.INSTANCE.e(TAG, "FacebookRewardedVideo mRewardedVideo is null!");
            } else {
                DGAdLog.INSTANCE.e(TAG, "FacebookRewardedVideo is not Ready or invalidated!");
            }
            if (listener != null) {
                DGAdHandler.INSTANCE.postInMain(new RewardedVideoUnavailableNotifier(listener, listener, AdErrorCode.VIDEO_NOT_AVAILABLE));
            }
            return;
        }
        DGAdLog.INSTANCE.d(TAG, "FacebookRewardedVideo show():" + placementId);
        // Set before show(), so an error raised while the video plays is reported as a playback
        // failure rather than a load failure.
        playing = true;
        rewardedVideoAd.show();
        if (timeoutTask != null) {
            DGAdHandler.INSTANCE.cancelRunnable(timeoutTask);
            timeoutTask = null;
        }
    }

    @Override
    public final void onRewardedVideoCompleted() {
        playing = false;
        if (listener != null) {
            // The reward has an empty type and amount 0; its notice is posted ahead of the
            // complete notice.
            DGAdReward rewardItem = new DGAdReward("", 0);
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoRewardNotifier(listener, listener, rewardItem));
        }
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoCompleteNotifier(listener, listener));
        }
    }

    @Override
    public final void onRewardedVideoActivityDestroyed() {
        // When the ad activity is destroyed without a close callback, this routes through the
        // normal close path. If closed is already true, nothing is sent, so the close is not
        // reported twice.
        if (!closed) {
            onRewardedVideoClosed();
        }
    }

    @Override
    public final void onError(Ad ad, AdError adError) {
        // Only the log wording depends on playing here; the report itself is chosen after the
        // timer is cancelled.
        if (playing) {
            DGAdLog.INSTANCE.e(TAG, "FacebookRewardedVideo playing onError(" + adError.getErrorCode() + "):" + placementId);
        } else {
            DGAdLog.INSTANCE.e(TAG, "FacebookRewardedVideo onError(" + adError.getErrorCode() + "):" + placementId);
        }

        if (timeoutTask != null) {
            DGAdHandler.INSTANCE.cancelRunnable(timeoutTask);
            timeoutTask = null;
        }

        // During playback, the error goes out as VIDEO_PLAYBACK_ERROR through the unavailable
        // notifier. Otherwise Facebook's code is mapped and reported as a load error.
        if (playing) {
            if (listener != null) {
                DGAdHandler.INSTANCE.postInMain(new RewardedVideoUnavailableNotifier(listener, listener, AdErrorCode.VIDEO_PLAYBACK_ERROR));
            }
        } else {
            if (listener != null) {
                DGAdHandler.INSTANCE.postInMain(new RewardedVideoErrorNotifier(listener, listener, AdErrorMapper.fromErrorCode(adError.getErrorCode())));
            }
        }
        // Reset after reporting, so a later error without a new show() is treated as a load error.
        playing = false;
    }

    @Override
    public final void onAdLoaded(Ad ad) {
        // Cancelling the earlier timer keeps at most one expiry task pending.
        if (timeoutTask != null) {
            DGAdHandler.INSTANCE.cancelRunnable(timeoutTask);
            timeoutTask = null;
        }
        timeoutTask = new RewardedVideoTimeoutTask(this);
        // 45 * 60 * 1000 = 2,700,000 ms, so the task fires 45 minutes after the load unless it is
        // cancelled first.
        DGAdHandler.INSTANCE.postInMain(timeoutTask, 45 * 60 * 1000L);
        if (listener != null) {
            // Clears earlier loaded data and tags the platform before the loaded notice goes out.
            listener.loadedData = null;
            listener.adPlatform = DGAdPlatform.Facebook;
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoLoadedNotifier(listener, listener));
        }
    }

    @Override
    public final void onAdClicked(Ad ad) {
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoClickNotifier(listener, listener));
        }
    }

    @Override
    public final void onLoggingImpression(Ad ad) {
        DGAdLog.INSTANCE.d(TAG, "FacebookRewardedVideo onLoggingImpression:" + placementId);

        // The impression means the video has started, so the expiry task is no longer needed.
        if (timeoutTask != null) {
            DGAdHandler.INSTANCE.cancelRunnable(timeoutTask);
            timeoutTask = null;
        }
        if (listener != null) {
            // Both notices come from the impression callback, with show-start posted first.
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoShowStartNotifier(listener, listener));
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoImpressionNotifier(listener, listener));
        }
    }

    @Override
    public final void onRewardedVideoClosed() {
        DGAdLog.INSTANCE.d(TAG, "FacebookRewardedVideo onRewardedVideoClosed:" + placementId);
        // Playback has ended, so a later error is no longer reported as a playback failure.
        playing = false;
        // Set until the next loadAd.
        closed = true;
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoCloseNotifier(listener, listener));
        }
    }

    @Override
    public final void loadAd(Context context, RewardedVideoAdapterListener listener, HashMap<String, String> extras) {
        // Stored before validation, so the configuration error below still reaches it.
        this.listener = listener;
        if (context != null && extras.containsKey("platform_placement_id")) {
            String adm = extras.get("bid_payload");
            placementId = extras.get("platform_placement_id");
            BiddingKitInitializer.initialize(context);
            // The old ad is destroyed before a new one replaces it, so its resources are released.
            if (rewardedVideoAd != null) {
                rewardedVideoAd.destroy();
                rewardedVideoAd = null;
            }
            rewardedVideoAd = new RewardedVideoAd(context, placementId);
            DGAdLog.INSTANCE.d(TAG, "FacebookRewardedVideo loadAd:" + rewardedVideoAd.getPlacementId());
            // Cleared for each new load, so an error from the fresh ad is treated as a load
            // failure and the fresh ad's close is reported.
            playing = false;
            closed = false;
            RewardedVideoAd.RewardedVideoLoadAdConfig rewardedVideoLoadAdConfig;
            // The bid is attached only when bid_payload is present; otherwise the ad loads by
            // placement id alone.
            if (adm == null) {
                rewardedVideoLoadAdConfig = rewardedVideoAd.buildLoadAdConfig().
                        withAdListener(this).
                        build();
                rewardedVideoAd.loadAd(rewardedVideoLoadAdConfig);
            } else {
                rewardedVideoLoadAdConfig = rewardedVideoAd.buildLoadAdConfig().
                        withAdListener(this).
                        withBid(adm).
                        build();
                rewardedVideoAd.loadAd(rewardedVideoLoadAdConfig);
            }
        } else {
            // Each missing input is logged separately, and both lead to one
            // ADAPTER_CONFIGURATION_ERROR.
            if (context == null) {
                DGAdLog.INSTANCE.e(TAG, "FacebookRewardedVideo context is null!");
            }
            if (!extras.containsKey("platform_placement_id")) {
                DGAdLog.INSTANCE.e(TAG, "FacebookRewardedVideo extras invalid:" + extras);
            }
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoErrorNotifier(listener, listener, AdErrorCode.ADAPTER_CONFIGURATION_ERROR));
        }
    }

    @Override
    public final void destroy() {
        // Cleared first, so SDK callbacks that arrive during teardown post nothing.
        listener = null;
        if (timeoutTask != null) {
            DGAdHandler.INSTANCE.cancelRunnable(timeoutTask);
            timeoutTask = null;
        }
        if (rewardedVideoAd != null) {
            rewardedVideoAd.destroy();
            rewardedVideoAd = null;
        }
    }
}
