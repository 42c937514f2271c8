/*
 * Holds the listener and source; run calls onAdImpression(source). InterstitialFullScreenCallback
 * posts it from its onAdImpression, passing the adapter's listener as both.
 */
package com.melteno.strategy.inhouse.obf;

/**
 * Posted to the main thread: the ad made an impression.
 */
public class InterstitialImpressionNotifier implements Runnable {
    private final InterstitialAdapterListener listener;
    private final InterstitialAdapterListener source;

    public InterstitialImpressionNotifier(InterstitialAdapterListener listener, InterstitialAdapterListener source) {
        this.listener = listener;
        this.source = source;
    }

    @Override
    public void run() {
        listener.onAdImpression(source);
    }
}
