/*
 * Stand-in for the Meta Audience Network SDK (com.facebook.ads), used under Robolectric; it is not the real SDK.
 * What the interstitial and the rewarded video ad share:
 *
 * - a load answers on the main looper through the config's listener: a placement id that is null, empty or
 *   contains "nofill" gets onError(ad, AdError code 1001 = no fill); any other placement id gets onAdLoaded(ad).
 *   A bid payload (withBid) is accepted but does not change the answer.
 * - show() on a loaded ad posts the ad's show callbacks; the ad is then no longer loaded (one show per load).
 *   show() on an unloaded ad reports nothing.
 * - destroy() drops the listener: answers still pending are not delivered, and the ad counts as invalidated.
 * - No click is ever reported, and no revenue (this SDK surface carries none).
 */
package com.facebook.ads;

import android.os.Handler;
import android.os.Looper;

abstract class StandInAd<L extends AdListener> implements Ad {
    private final String placementId;
    private L listener;
    private boolean loaded;
    private boolean destroyed;

    StandInAd(String placementId) {
        this.placementId = placementId;
    }

    public String getPlacementId() {
        return placementId;
    }

    void load(L adListener) {
        listener = adListener;
        loaded = false;
        new Handler(Looper.getMainLooper()).post(() -> {
            L l = listener;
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
            if (!destroyed && listener != null) {
                reportShow(listener);
            }
        });
    }

    /** The show callbacks of this kind of ad, in order. */
    abstract void reportShow(L listener);

    public void destroy() {
        destroyed = true;
        loaded = false;
        listener = null;
    }
}
