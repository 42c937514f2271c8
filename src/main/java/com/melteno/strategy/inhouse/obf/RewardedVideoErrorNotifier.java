/*
 * Only the argument types narrow; running it calls onAdFailed with source and code, as
 * RewardedVideoLoadCallback posts for NO_FILL.
 */
package com.melteno.strategy.inhouse.obf;

/**
 * The rewarded form of InterstitialErrorNotifier.
 */
public class RewardedVideoErrorNotifier extends InterstitialErrorNotifier {
    public RewardedVideoErrorNotifier(RewardedVideoAdapterListener listener, RewardedVideoAdapterListener source, AdErrorCode code) {
        super(listener, source, code);
    }
}
