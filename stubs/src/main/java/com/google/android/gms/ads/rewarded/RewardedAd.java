/*
 * Stand-in for the Google Mobile Ads SDK, used under Robolectric. It is not the real SDK.
 *
 * Rules, all read from the ad unit id the caller passes to load():
 *   - Fill or no-fill: a null or empty unit id fails (LoadAdError code 0, "Invalid ad unit id");
 *     a unit id containing "nofill" (any case) fails (LoadAdError code 1, "No fill"); any other
 *     unit id fills. The answer (onAdLoaded with the ad, or onAdFailedToLoad) is posted on the
 *     main looper.
 *   - Revenue: a unit id ending in "@<revenue-in-dollars>" (for example "ca-app-pub-1/2@0.015")
 *     makes each show pay that revenue: the OnPaidEventListener gets an AdValue of
 *     round(revenue * 1,000,000) micros in "USD". Without such a suffix (or when the text after
 *     the last '@' is not a number) no paid event is sent.
 *
 * show(activity, rewardListener) posts, each on the main looper and in this order:
 * onAdShowedFullScreenContent, onAdImpression, onPaidEvent (see the revenue rule),
 * onUserEarnedReward, onAdDismissedFullScreenContent. Each stage goes to the callback and
 * listeners set at the time it runs, so clearing the callback stops the rest. The activity is
 * not used.
 */
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public final class RewardedAd {

    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, final String adUnitId, AdRequest adRequest,
                            final RewardedAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    loadCallback.onAdFailedToLoad(new LoadAdError(0, "Invalid ad unit id"));
                } else if (adUnitId.toLowerCase(java.util.Locale.ROOT).contains("nofill")) {
                    loadCallback.onAdFailedToLoad(new LoadAdError(1, "No fill"));
                } else {
                    loadCallback.onAdLoaded(new RewardedAd(adUnitId));
                }
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    public void show(Activity activity, final OnUserEarnedRewardListener rewardListener) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdShowedFullScreenContent();
                }
            }
        });
        main.post(new Runnable() {
            @Override
            public void run() {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdImpression();
                }
            }
        });
        main.post(new Runnable() {
            @Override
            public void run() {
                AdValue value = revenueOf(adUnitId);
                if (onPaidEventListener != null && value != null) {
                    onPaidEventListener.onPaidEvent(value);
                }
            }
        });
        main.post(new Runnable() {
            @Override
            public void run() {
                if (rewardListener != null) {
                    rewardListener.onUserEarnedReward(new RewardItem());
                }
            }
        });
        main.post(new Runnable() {
            @Override
            public void run() {
                if (fullScreenContentCallback != null) {
                    fullScreenContentCallback.onAdDismissedFullScreenContent();
                }
            }
        });
    }

    /** The revenue rule above: the number after the unit id's last '@', in dollars; or null. */
    private static AdValue revenueOf(String adUnitId) {
        int at = adUnitId.lastIndexOf('@');
        if (at < 0) {
            return null;
        }
        try {
            double dollars = Double.parseDouble(adUnitId.substring(at + 1));
            if (Double.isNaN(dollars) || Double.isInfinite(dollars)) {
                return null;
            }
            return new AdValue(Math.round(dollars * 1_000_000d), "USD");
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
