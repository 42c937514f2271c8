/*
 * Bridges Google's user-earned-reward callback to the adapter's RewardedVideoAdapterListener. It
 * reads the adapter's current listener when the reward arrives. It then posts two main-thread
 * notifications: first the reward, then completion.
 */
package com.melteno.strategy.inhouse.obf;

import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.strategy.inhouse.adapter.google.GooglePlayServicesRewardedVideo;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * Reward of GooglePlayServicesRewardedVideo: reward, then complete, as the other rewarded adapters
 * report them.
 */
public class RewardedVideoShowListener implements OnUserEarnedRewardListener {
    private final GooglePlayServicesRewardedVideo adapter;

    public RewardedVideoShowListener(GooglePlayServicesRewardedVideo adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onUserEarnedReward(RewardItem rewardItem) {
        RewardedVideoAdapterListener listener = adapter.listener;
        // With no listener there is nobody to tell, so both posts are skipped.
        if (listener != null) {
            // The Google RewardItem is not read; a fixed DGAdReward("", 0) is sent in its place.
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoRewardNotifier(listener, listener, new DGAdReward("", 0)));
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoCompleteNotifier(listener, listener));
        }
    }
}
