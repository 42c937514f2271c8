/*
 * Stand-in for the Google Mobile Ads SDK, used under Robolectric. It is not the real SDK.
 *
 * Passed to RewardedAd.show; told the reward once per show, after the impression and before the
 * ad is dismissed.
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
