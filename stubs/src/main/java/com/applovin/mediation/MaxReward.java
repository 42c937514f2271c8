/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * Given to MaxRewardedAdListener.onUserRewarded. The stand-in has no reward settings, so, like the project's own
 * Unity and Facebook rewarded adapters (new DGAdReward("", 0)), its reward has label "" and amount 0.
 */
package com.applovin.mediation;

public interface MaxReward {

    String getLabel();

    int getAmount();
}
