/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * Package-private: the rules shared by the stand-in MaxInterstitialAd, MaxRewardedAd and MaxAdView. Nothing in
 * the project calls this class.
 *
 * Every answer is posted to the main looper (new Handler(Looper.getMainLooper())), never given inside the call.
 *
 * No-fill rule: an ad unit id that contains "nofill" (any case) gets onAdLoadFailed(adUnitId, error) with
 * error code 204 and message "No fill"; any other ad unit id gets onAdLoaded(ad).
 *
 * Revenue rule: an ad unit id ending in "@<revenue>" (a plain decimal, e.g. "rv_main@0.0125") gives ads whose
 * getRevenue() is that number, in USD, per shown ad. Without the suffix, or when the text after the last '@' is
 * not a finite number >= 0, the revenue is 0.0.
 *
 * The ads: network "AppLovin", creativeId "<ad unit id>#<sequence>", networkPlacement the ad unit id.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;

import com.applovin.impl.mediation.MaxErrorImpl;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxError;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

final class StandInAds {

    static final int NO_FILL_CODE = 204;

    private static final AtomicLong SEQUENCE = new AtomicLong();

    private StandInAds() {
    }

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    static boolean isNoFill(String adUnitId) {
        return adUnitId != null && adUnitId.toLowerCase(Locale.ROOT).contains("nofill");
    }

    static MaxError noFill() {
        return new MaxErrorImpl(NO_FILL_CODE, "No fill");
    }

    static double revenueOf(String adUnitId) {
        if (adUnitId == null) {
            return 0.0;
        }
        int at = adUnitId.lastIndexOf('@');
        if (at < 0) {
            return 0.0;
        }
        try {
            double revenue = Double.parseDouble(adUnitId.substring(at + 1).trim());
            return (Double.isFinite(revenue) && revenue >= 0.0) ? revenue : 0.0;
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    static MaxAd newAd(String adUnitId, MaxAdFormat format) {
        return new Ad(adUnitId, format, adUnitId + "#" + SEQUENCE.incrementAndGet(), revenueOf(adUnitId));
    }

    private static final class Ad implements MaxAd {
        private final String adUnitId;
        private final MaxAdFormat format;
        private final String creativeId;
        private final double revenue;

        Ad(String adUnitId, MaxAdFormat format, String creativeId, double revenue) {
            this.adUnitId = adUnitId;
            this.format = format;
            this.creativeId = creativeId;
            this.revenue = revenue;
        }

        @Override
        public MaxAdFormat getFormat() {
            return format;
        }

        @Override
        public String getNetworkName() {
            return "AppLovin";
        }

        @Override
        public String getCreativeId() {
            return creativeId;
        }

        @Override
        public String getNetworkPlacement() {
            return adUnitId;
        }

        @Override
        public String getAdUnitId() {
            return adUnitId;
        }

        @Override
        public double getRevenue() {
            return revenue;
        }
    }
}
