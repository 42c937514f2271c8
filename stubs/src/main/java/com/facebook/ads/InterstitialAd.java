/*
 * Stand-in for the Meta Audience Network SDK (com.facebook.ads), used under Robolectric; it is not the real SDK.
 * Members are those FacebookInterstitial calls; the behaviour is plain:
 *
 * - loadAd(config) answers on the main looper (Handler(Looper.getMainLooper())) through the config's listener:
 *   a placement id that is null, empty or contains "nofill" gets onError(ad, AdError code 1001 = no fill);
 *   any other placement id gets onAdLoaded(ad). A bid payload (withBid) is accepted but does not change the answer.
 * - show() on a loaded ad posts, in order, onInterstitialDisplayed, onLoggingImpression, onInterstitialDismissed;
 *   the ad is then no longer loaded (one show per load). show() on an unloaded ad reports nothing.
 * - destroy() drops the listener: answers still pending are not delivered, and the ad counts as invalidated.
 * - No click is ever reported, and no revenue (this SDK surface carries none).
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd implements Ad {
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;
    private boolean destroyed;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    public InterstitialLoadAdConfig buildLoadAdConfig() {
        return new InterstitialLoadAdConfig();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        listener = config.listener;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            InterstitialAdListener l = listener;
            if (destroyed || l == null) {
                return;
            }
            if (placementId == null || placementId.isEmpty() || placementId.contains("nofill")) {
                l.onError(this, new AdError(AdError.NO_FILL_CODE));
            } else {
                loaded = true;
                l.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean isAdInvalidated() {
        return destroyed;
    }

    public void show() {
        if (!loaded || destroyed) {
            return;
        }
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (destroyed || listener == null) {
                return;
            }
            listener.onInterstitialDisplayed(this);
            if (listener != null) {
                listener.onLoggingImpression(this);
            }
            if (listener != null) {
                listener.onInterstitialDismissed(this);
            }
        });
    }

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }

    /** What loadAd takes, filled in through buildLoadAdConfig().withAdListener(..).withBid(..).build(). */
    public static class InterstitialLoadAdConfig {
        private InterstitialAdListener listener;

        public InterstitialLoadAdConfig withAdListener(InterstitialAdListener listener) {
            this.listener = listener;
            return this;
        }

        public InterstitialLoadAdConfig withBid(String bid) {
            return this;
        }

        public InterstitialLoadAdConfig build() {
            return this;
        }
    }
}
