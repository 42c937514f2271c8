/*
 * Holds the listener and source; run calls onAdClosed(source). InterstitialFullScreenCallback
 * posts it on dismissal, with the same listener as both.
 */
package com.melteno.strategy.inhouse.obf;

/**
 * Posted to the main thread: the ad closed.
 */
public class InterstitialCloseNotifier implements Runnable {
    private final InterstitialAdapterListener listener;
    private final InterstitialAdapterListener source;

    public InterstitialCloseNotifier(InterstitialAdapterListener listener, InterstitialAdapterListener source) {
        this.listener = listener;
        this.source = source;
    }

    @Override
    public void run() {
        listener.onAdClosed(source);
    }
}
