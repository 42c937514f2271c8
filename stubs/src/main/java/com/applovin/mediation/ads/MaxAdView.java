/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * The MAX banner: a FrameLayout that the project's banner code puts into its own container
 * (strategy/max/view/DGAdBannerView.kt is a RelativeLayout for it). new MaxAdView(adUnitId, context),
 * setListener, setRevenueListener, loadAd.
 *
 * loadAd(): answers on the main looper with onAdLoaded(ad) and then, since a loaded banner is on screen, the
 * revenue listener's onAdRevenuePaid(ad); or onAdLoadFailed(adUnitId, error code 204) when the ad unit id
 * contains "nofill" (any case). The view draws nothing.
 * Revenue: an ad unit id ending in "@<revenue>" gives ads with that getRevenue() (USD), else 0.0.
 * The rules are in StandInAds.
 */
package com.applovin.mediation.ads;

import android.content.Context;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {

    private final String adUnitId;
    private MaxAdViewAdListener listener;
    private MaxAdRevenueListener revenueListener;

    public MaxAdView(String adUnitId, Context context) {
        super(context);
        this.adUnitId = adUnitId;
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void loadAd() {
        StandInAds.post(() -> {
            if (StandInAds.isNoFill(adUnitId)) {
                if (listener != null) listener.onAdLoadFailed(adUnitId, StandInAds.noFill());
                return;
            }
            MaxAd ad = StandInAds.newAd(adUnitId, MaxAdFormat.BANNER);
            if (listener != null) listener.onAdLoaded(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
        });
    }
}
