/*
 * Only the argument types narrow; running it calls onAdClosed(source), as
 * RewardedVideoFullScreenCallback posts on dismissal.
 */
package com.melteno.strategy.inhouse.obf;

/**
 * The rewarded form of InterstitialCloseNotifier.
 */
public class RewardedVideoCloseNotifier extends InterstitialCloseNotifier {
    public RewardedVideoCloseNotifier(RewardedVideoAdapterListener listener, RewardedVideoAdapterListener source) {
        super(listener, source);
    }
}
