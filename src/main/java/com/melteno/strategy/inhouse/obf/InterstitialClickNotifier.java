/*
 * Holds the listener to call and the source to pass; run calls the listener's onAdClicked with
 * that source and does nothing else.
 */
package com.melteno.strategy.inhouse.obf;

/**
 * Posted to the main thread: the ad was clicked.
 */
public class InterstitialClickNotifier implements Runnable {
    private final InterstitialAdapterListener listener;
    private final InterstitialAdapterListener source;

    public InterstitialClickNotifier(InterstitialAdapterListener listener, InterstitialAdapterListener source) {
        this.listener = listener;
        this.source = source;
    }

    @Override
    public void run() {
        listener.onAdClicked(source);
    }
}
