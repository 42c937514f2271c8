/*
 * Stand-in for the Meta Audience Network SDK (com.facebook.ads), used under Robolectric; it is not the real SDK.
 * Members are those FacebookInterstitial calls; loading, showing and destroying follow StandInAd.
 * A show reports, in order,
 * onInterstitialDisplayed, onLoggingImpression, onInterstitialDismissed.
 */
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd extends StandInAd<InterstitialAdListener> {
    public InterstitialAd(Context context, String placementId) {
        super(placementId);
    }

    public InterstitialLoadAdConfig buildLoadAdConfig() {
        return new InterstitialLoadAdConfig();
    }

    public void loadAd(InterstitialLoadAdConfig config) {
        load(config.listener);
    }

    @Override
    void reportShow(InterstitialAdListener listener) {
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
        listener.onInterstitialDismissed(this);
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
