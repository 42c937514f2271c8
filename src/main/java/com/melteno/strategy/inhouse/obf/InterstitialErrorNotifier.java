/*
 * Holds the listener, the source and the error code; run hands source and code to onAdFailed.
 * InterstitialLoadCallback posts one with NO_FILL when a load fails.
 */
package com.melteno.strategy.inhouse.obf;

/**
 * Posted to the main thread: the ad failed with code.
 */
public class InterstitialErrorNotifier implements Runnable {
    private final InterstitialAdapterListener listener;
    private final InterstitialAdapterListener source;
    private final AdErrorCode code;

    public InterstitialErrorNotifier(InterstitialAdapterListener listener, InterstitialAdapterListener source, AdErrorCode code) {
        this.listener = listener;
        this.source = source;
        this.code = code;
    }

    @Override
    public void run() {
        listener.onAdFailed(source, code);
    }
}
