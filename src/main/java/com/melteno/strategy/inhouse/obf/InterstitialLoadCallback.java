/*
 * On a load, stores the ad on the adapter, sets the listener's load fields and posts
 * InterstitialLoadedNotifier; on a failure, posts InterstitialErrorNotifier. Both run through
 * DGAdHandler's main-thread queue.
 */
package com.melteno.strategy.inhouse.obf;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.strategy.inhouse.adapter.google.GooglePlayServicesInterstitial;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

/**
 * Load result of GooglePlayServicesInterstitial: keeps the loaded ad on the adapter for showAd.
 * Every load error is reported as NO_FILL.
 */
public class InterstitialLoadCallback extends InterstitialAdLoadCallback {
    private final GooglePlayServicesInterstitial adapter;

    public InterstitialLoadCallback(GooglePlayServicesInterstitial adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onAdLoaded(InterstitialAd interstitialAd) {
        // Stored before the listener check, so the ad is kept on the adapter even when no listener
        // is set.
        adapter.interstitialAd = interstitialAd;
        InterstitialAdapterListener listener = adapter.listener;
        if (listener != null) {
            // Set before posting, so the listener finds them when the notifier runs: no extra
            // data, platform Admob.
            listener.loadedData = null;
            listener.adPlatform = DGAdPlatform.Admob;
            DGAdHandler.INSTANCE.postInMain(new InterstitialLoadedNotifier(listener, listener));
        }
    }

    @Override
    public void onAdFailedToLoad(LoadAdError loadAdError) {
        InterstitialAdapterListener listener = adapter.listener;
        if (listener != null) {
            // The LoadAdError itself is not passed on.
            DGAdHandler.INSTANCE.postInMain(new InterstitialErrorNotifier(listener, listener, AdErrorCode.NO_FILL));
        }
    }
}
