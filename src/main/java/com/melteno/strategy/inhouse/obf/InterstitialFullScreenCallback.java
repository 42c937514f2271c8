/*
 * Each override reads the adapter's listener at the moment the event arrives and posts the
 * matching notifier to the main thread, so the listener runs there; with no listener the event is
 * dropped.
 */
package com.melteno.strategy.inhouse.obf;

import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.strategy.inhouse.adapter.google.GooglePlayServicesInterstitial;
import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Show stages of GooglePlayServicesInterstitial, passed on to its listener.
 */
public class InterstitialFullScreenCallback extends FullScreenContentCallback {
    private final GooglePlayServicesInterstitial adapter;

    public InterstitialFullScreenCallback(GooglePlayServicesInterstitial adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onAdShowedFullScreenContent() {
        // Read per event rather than kept from the constructor, so a listener set or cleared on
        // the adapter later is the one used.
        InterstitialAdapterListener listener = adapter.listener;
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new InterstitialShowStartNotifier(listener, listener));
        }
    }

    @Override
    public void onAdImpression() {
        InterstitialAdapterListener listener = adapter.listener;
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new InterstitialImpressionNotifier(listener, listener));
        }
    }

    @Override
    public void onAdDismissedFullScreenContent() {
        // Dismissal is passed on as a close.
        InterstitialAdapterListener listener = adapter.listener;
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new InterstitialCloseNotifier(listener, listener));
        }
    }
}
