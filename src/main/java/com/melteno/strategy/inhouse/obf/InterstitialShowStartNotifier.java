/*
 * Holds the listener and source; run calls onAdShowStart(source). InterstitialFullScreenCallback
 * posts it when the full-screen content shows, with one listener as both.
 */
package com.melteno.strategy.inhouse.obf;

/**
 * Posted to the main thread: the ad started showing.
 */
public class InterstitialShowStartNotifier implements Runnable {
    private final InterstitialAdapterListener listener;
    private final InterstitialAdapterListener source;

    public InterstitialShowStartNotifier(InterstitialAdapterListener listener, InterstitialAdapterListener source) {
        this.listener = listener;
        this.source = source;
    }

    @Override
    public void run() {
        listener.onAdShowStart(source);
    }
}
