/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * Call shapes from the project's MAX rewarded wrapper: MaxRewardedAd.getInstance(adUnitId, activity), setListener,
 * setRevenueListener, isReady, loadAd, showAd; their rules are in StandInFullScreenAd.
 *
 * getInstance(...) gives a new object on every call (no state is shared between callers or between tests); the
 * project's code keeps the object it gets. A show calls onUserRewarded(ad, reward) after the revenue; the reward has
 * label "" and amount 0 (the stand-in has no reward settings).
 */
package com.applovin.mediation.ads;

import android.app.Activity;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

public class MaxRewardedAd extends StandInFullScreenAd<MaxRewardedAdListener> {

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

    private MaxRewardedAd(String adUnitId) {
        super(adUnitId, MaxAdFormat.REWARDED);
    }

    /** The activity is not kept. */
    public static MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        return new MaxRewardedAd(adUnitId);
    }

    @Override
    void afterRevenue(MaxAd ad) {
        listener.onUserRewarded(ad, REWARD);
    }
}
