package com.melteno.strategy.inhouse.obf;

import android.os.Bundle;

import com.melteno.googlead.common.model.DGAdPlatform;

/**
 * What an adapter reports to, through the notifiers posted to the main thread. The adapter sets
 * loadedData and adPlatform before it posts the loaded notice; source is the listener it reported on.
 */
public abstract class InterstitialAdapterListener {
    public Bundle loadedData;
    public DGAdPlatform adPlatform;

    public abstract void onAdLoaded(InterstitialAdapterListener source);

    public abstract void onAdFailed(InterstitialAdapterListener source, AdErrorCode code);

    public abstract void onAdShowStart(InterstitialAdapterListener source);

    public abstract void onAdImpression(InterstitialAdapterListener source);

    public abstract void onAdClicked(InterstitialAdapterListener source);

    public abstract void onAdClosed(InterstitialAdapterListener source);
}
