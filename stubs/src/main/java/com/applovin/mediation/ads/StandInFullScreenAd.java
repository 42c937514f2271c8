/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * What MaxInterstitialAd and MaxRewardedAd share:
 * loadAd(): answers on the main looper with onAdLoaded(ad), or onAdLoadFailed(adUnitId, error code 204) when the
 * ad unit id contains "nofill" (any case). isReady() is true from a fill until the ad is shown.
 * showAd(): with a ready ad, posts to the main looper onAdDisplayed(ad), then the revenue listener's
 * onAdRevenuePaid(ad), then the ad's own step (the reward, for rewarded ads), then onAdHidden(ad); the ad is used
 * up. Without a ready ad it does nothing.
 * Revenue: an ad unit id ending in "@<revenue>" gives ads with that getRevenue() (USD), else 0.0.
 * The rules are in StandInAds.
 */
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

abstract class StandInFullScreenAd<L extends MaxAdListener> {
    private final String adUnitId;
    private final MaxAdFormat format;
    L listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd readyAd;

    StandInFullScreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setListener(L listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public boolean isReady() {
        return readyAd != null;
    }

    public void loadAd() {
        StandInAds.post(() -> {
            if (StandInAds.isNoFill(adUnitId)) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, StandInAds.noFill());
                return;
            }
            MaxAd ad = StandInAds.newAd(adUnitId, format);
            readyAd = ad;
            if (listener != null) listener.onAdLoaded(ad);
        });
    }

    public void showAd() {
        final MaxAd ad = readyAd;
        if (ad == null) {
            return;
        }
        readyAd = null;
        StandInAds.post(() -> {
            if (listener != null) listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            if (listener != null) afterRevenue(ad);
            if (listener != null) listener.onAdHidden(ad);
        });
    }

    /** The step between the revenue and onAdHidden; none for an interstitial. */
    void afterRevenue(MaxAd ad) {
    }
}
