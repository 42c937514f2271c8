/*
 * Stand-in for the Google Mobile Ads SDK, used under Robolectric. It is not the real SDK.
 *
 * The reward handed to OnUserEarnedRewardListener by RewardedAd.show. It carries nothing: nothing
 * in the project reads a reward's type or amount, only that it was earned.
 */
package com.google.android.gms.ads.rewarded;

public final class RewardItem {
    RewardItem() {}
}
