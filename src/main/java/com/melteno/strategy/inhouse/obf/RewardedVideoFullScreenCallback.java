/*
 * Each override reads the adapter's rewarded listener when the event arrives and posts the
 * rewarded notifier for it to the main thread; without a listener the event is dropped. Only show
 * start, impression and dismissal are forwarded.
 */
package com.melteno.strategy.inhouse.obf;

import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.strategy.inhouse.adapter.google.GooglePlayServicesRewardedVideo;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Show stages of GooglePlayServicesRewardedVideo, passed on to its listener.
 */
public class RewardedVideoFullScreenCallback extends FullScreenContentCallback {
    private final GooglePlayServicesRewardedVideo adapter;

    public RewardedVideoFullScreenCallback(GooglePlayServicesRewardedVideo adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // Read per event, so a listener set or cleared on the adapter after construction is the
        // one used.
        RewardedVideoAdapterListener listener = adapter.listener;
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoShowStartNotifier(listener, listener));
        }
    }

    @Override
    public void onAdImpression() {
        RewardedVideoAdapterListener listener = adapter.listener;
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoImpressionNotifier(listener, listener));
        }
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Dismissal is passed on as a close.
        RewardedVideoAdapterListener listener = adapter.listener;
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoCloseNotifier(listener, listener));
        }
    }
}
