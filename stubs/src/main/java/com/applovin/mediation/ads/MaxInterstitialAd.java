/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * Call shapes from the project's MAX interstitial wrapper: new MaxInterstitialAd(adUnitId, activity), setListener,
 * setRevenueListener, isReady, loadAd, showAd; their rules are in StandInFullScreenAd.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;

public class MaxInterstitialAd extends StandInFullScreenAd<MaxAdListener> {

    /** The activity is not kept. */
    public MaxInterstitialAd(String adUnitId, Activity activity) {
        super(adUnitId, MaxAdFormat.INTERSTITIAL);
    }
}
