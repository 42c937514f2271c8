/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * Call shapes from the project's MAX rewarded wrapper: MaxRewardedAd.getInstance(adUnitId, activity), setListener,
 * setRevenueListener, isReady, loadAd, showAd.
 *
 * getInstance(...) gives a new object on every call (no state is shared between callers or between tests); the
 * project's code keeps the object it gets.
 * loadAd(): answers on the main looper with onAdLoaded(ad), or onAdLoadFailed(adUnitId, error code 204) when the
 * ad unit id contains "nofill" (any case). isReady() is true from a fill until the ad is shown.
 * showAd(): with a ready ad, posts to the main looper onAdDisplayed(ad), then the revenue listener's
 * onAdRevenuePaid(ad), then onUserRewarded(ad, reward), then onAdHidden(ad); the ad is used up. Without a ready
 * ad it does nothing. The reward has label "" and amount 0 (the stand-in has no reward settings).
 * Revenue: an ad unit id ending in "@<revenue>" gives ads with that getRevenue() (USD), else 0.0.
 * The rules are in StandInAds.
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd {

    private static final MaxReward REWARD = new MaxReward() {
        @Override
        public String getLabel() {
            return "";
        }

        @Override
        public int getAmount() {
            return 0;
        }
    };

    private final String adUnitId;
    private MaxRewardedAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private MaxAd readyAd;

    private MaxRewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** The activity is not kept. */
    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId);
    }

    public void setListener(MaxRewardedAdListener listener) {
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
            MaxAd ad = StandInAds.newAd(adUnitId, MaxAdFormat.REWARDED);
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
            if (listener != null) listener.onUserRewarded(ad, REWARD);
            if (listener != null) listener.onAdHidden(ad);
        });
    }
}
