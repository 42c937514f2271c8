/*
 * Stand-in for the Meta Audience Network SDK (com.facebook.ads), used under Robolectric; it is not the real SDK.
 * The shape FacebookRewardedVideo implements: its seven @Override callbacks.
 */
package com.facebook.ads;

public interface RewardedVideoAdExtendedListener extends AdListener {
    void onRewardedVideoCompleted();

    void onRewardedVideoActivityDestroyed();

    void onRewardedVideoClosed();
}
