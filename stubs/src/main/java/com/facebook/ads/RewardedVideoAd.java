/*
 * Stand-in for the Meta Audience Network SDK (com.facebook.ads), used under Robolectric; it is not the real SDK.
 * Members are those FacebookRewardedVideo calls; loading, showing and destroying follow StandInAd.
 * A show reports, in order,
 * onLoggingImpression, onRewardedVideoCompleted (the reward),
 * onRewardedVideoClosed; onRewardedVideoActivityDestroyed is never reported.
 */
package com.facebook.ads;

import android.content.Context;

public class RewardedVideoAd extends StandInAd<RewardedVideoAdExtendedListener> {
    public RewardedVideoAd(Context context, String placementId) {
        super(placementId);
    }

    public RewardedVideoLoadAdConfig buildLoadAdConfig() {
        return new RewardedVideoLoadAdConfig();
    }

    public void loadAd(RewardedVideoLoadAdConfig config) {
        load(config.listener);
    }

    @Override
    void reportShow(RewardedVideoAdExtendedListener listener) {
        listener.onLoggingImpression(this);
        listener.onRewardedVideoCompleted();
        listener.onRewardedVideoClosed();
    }

    /** What loadAd takes, filled in through buildLoadAdConfig().withAdListener(..).withBid(..).build(). */
    public static class RewardedVideoLoadAdConfig {
        private RewardedVideoAdExtendedListener listener;

        public RewardedVideoLoadAdConfig withAdListener(RewardedVideoAdExtendedListener listener) {
            this.listener = listener;
            return this;
        }

        public RewardedVideoLoadAdConfig withBid(String bid) {
            return this;
        }

        public RewardedVideoLoadAdConfig build() {
            return this;
        }
    }
}
