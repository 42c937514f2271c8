/*
 * Adds nothing but narrower argument types; running it calls onAdClicked(source) on the rewarded
 * listener.
 */
package com.melteno.strategy.inhouse.obf;

/**
 * The rewarded form of InterstitialClickNotifier.
 */
public class RewardedVideoClickNotifier extends InterstitialClickNotifier {
    public RewardedVideoClickNotifier(RewardedVideoAdapterListener listener, RewardedVideoAdapterListener source) {
        super(listener, source);
    }
}
