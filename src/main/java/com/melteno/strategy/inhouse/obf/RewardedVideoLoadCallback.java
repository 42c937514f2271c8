/*
 * On a load, stores the rewarded ad on the adapter, sets the listener's load fields and posts
 * RewardedVideoLoadedNotifier; on a failure, posts RewardedVideoErrorNotifier. Both run through
 * DGAdHandler's main-thread queue.
 */
package com.melteno.strategy.inhouse.obf;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.strategy.inhouse.adapter.google.GooglePlayServicesRewardedVideo;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Load result of GooglePlayServicesRewardedVideo: keeps the loaded ad on the adapter for showAd.
 * Every load error is reported as NO_FILL.
 */
public class RewardedVideoLoadCallback extends RewardedAdLoadCallback {
    private final GooglePlayServicesRewardedVideo adapter;

    public RewardedVideoLoadCallback(GooglePlayServicesRewardedVideo adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onAdLoaded(RewardedAd rewardedAd) {
        // Stored before the listener check, so the ad stays on the adapter even when no listener
        // is set.
        adapter.rewardedAd = rewardedAd;
        RewardedVideoAdapterListener listener = adapter.listener;
        if (listener != null) {
            // Set before posting, so the listener reads them when the notifier runs: no extra
            // data, platform Admob.
            listener.loadedData = null;
            listener.adPlatform = DGAdPlatform.Admob;
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoLoadedNotifier(listener, listener));
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        RewardedVideoAdapterListener listener = adapter.listener;
        if (listener != null) {
            // The LoadAdError itself is not passed on.
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoErrorNotifier(listener, listener, AdErrorCode.NO_FILL));
        }
    }
}
