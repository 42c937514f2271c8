package com.melteno.strategy.inhouse.obf;

import com.melteno.googlead.common.model.DGAdReward;

/**
 * The interstitial callbacks plus the rewarded-only ones.
 */
public abstract class RewardedVideoAdapterListener extends InterstitialAdapterListener {
    public abstract void onAdRewarded(RewardedVideoAdapterListener source, DGAdReward reward);

    public abstract void onAdCompleted(RewardedVideoAdapterListener source);

    /** The ad could not be played. */
    public abstract void onAdUnavailable(RewardedVideoAdapterListener source, AdErrorCode code);
}
