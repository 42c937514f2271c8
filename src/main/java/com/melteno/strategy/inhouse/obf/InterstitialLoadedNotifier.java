/*
 * Holds the listener and source; run calls onAdLoaded(source), by which time
 * InterstitialLoadCallback has already set loadedData and adPlatform on that listener.
 */
package com.melteno.strategy.inhouse.obf;

/**
 * Posted to the main thread: the ad loaded.
 */
public class InterstitialLoadedNotifier implements Runnable {
    private final InterstitialAdapterListener listener;
    private final InterstitialAdapterListener source;

    public InterstitialLoadedNotifier(InterstitialAdapterListener listener, InterstitialAdapterListener source) {
        this.listener = listener;
        this.source = source;
    }

    @Override
    public void run() {
        listener.onAdLoaded(source);
    }
}
