/*
 * Only the argument types narrow; running it calls onAdLoaded(source) after
 * RewardedVideoLoadCallback has set the listener's load fields.
 */
package com.melteno.strategy.inhouse.obf;

/**
 * The rewarded form of InterstitialLoadedNotifier.
 */
public class RewardedVideoLoadedNotifier extends InterstitialLoadedNotifier {
    public RewardedVideoLoadedNotifier(RewardedVideoAdapterListener listener, RewardedVideoAdapterListener source) {
        super(listener, source);
    }
}
