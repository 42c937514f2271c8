/*
 * Reuses InterstitialShowStartNotifier unchanged for rewarded listeners; the constructor only
 * forwards the listener and source to it.
 */
package com.melteno.strategy.inhouse.obf;

/**
 * The rewarded form of InterstitialShowStartNotifier.
 */
public class RewardedVideoShowStartNotifier extends InterstitialShowStartNotifier {
    public RewardedVideoShowStartNotifier(RewardedVideoAdapterListener listener, RewardedVideoAdapterListener source) {
        super(listener, source);
    }
}
