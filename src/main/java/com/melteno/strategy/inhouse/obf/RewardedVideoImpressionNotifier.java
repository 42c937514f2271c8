/*
 * Only the argument types narrow; RewardedVideoFullScreenCallback posts it, and running it calls
 * onAdImpression(source).
 */
package com.melteno.strategy.inhouse.obf;

/**
 * The rewarded form of InterstitialImpressionNotifier.
 */
public class RewardedVideoImpressionNotifier extends InterstitialImpressionNotifier {
    public RewardedVideoImpressionNotifier(RewardedVideoAdapterListener listener, RewardedVideoAdapterListener source) {
        super(listener, source);
    }
}
