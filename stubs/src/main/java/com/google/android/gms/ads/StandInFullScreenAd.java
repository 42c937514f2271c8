/*
 * Stand-in for the Google Mobile Ads SDK, used under Robolectric. It is not the real SDK.
 * What InterstitialAd and RewardedAd share.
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
 * A show posts, each on the main looper and in this order: onAdShowedFullScreenContent, onAdImpression,
 * onPaidEvent (see the revenue rule), the reward (rewarded ads only), onAdDismissedFullScreenContent.
 * Each stage goes to the callback and listeners set at the time it runs, so clearing the callback
 * stops the rest. The activity is not used.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class StandInFullScreenAd {
    private final String adUnitId;
    private FullScreenContentCallback fullScreenContentCallback;
    private OnPaidEventListener onPaidEventListener;

    protected StandInFullScreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Answers a load on the main looper: onLoaded with a new ad, or onFailed (the no-fill rule above). */
    protected static <T> void answerLoad(String adUnitId, Function<String, T> newAd, Consumer<T> onLoaded,
                                         Consumer<LoadAdError> onFailed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (adUnitId == null || adUnitId.isEmpty()) {
                onFailed.accept(new LoadAdError(0, "Invalid ad unit id"));
            } else if (adUnitId.toLowerCase(Locale.ROOT).contains("nofill")) {
                onFailed.accept(new LoadAdError(1, "No fill"));
            } else {
                onLoaded.accept(newAd.apply(adUnitId));
            }
        });
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    /** Posts the show stages; reward, when not null, runs between the paid event and the dismissal. */
    protected void postShow(Runnable reward) {
        Handler main = new Handler(Looper.getMainLooper());
        main.post(() -> {
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdShowedFullScreenContent();
        });
        main.post(() -> {
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdImpression();
        });
        main.post(() -> {
            AdValue value = revenueOf(adUnitId);
            if (onPaidEventListener != null && value != null) onPaidEventListener.onPaidEvent(value);
        });
        if (reward != null) main.post(reward);
        main.post(() -> {
            if (fullScreenContentCallback != null) fullScreenContentCallback.onAdDismissedFullScreenContent();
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
