/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * The rewarded ad's listener: the MaxAdListener events plus onUserRewarded, which a stand-in MaxRewardedAd calls
 * between onAdDisplayed and onAdHidden.
 */
package com.applovin.mediation;

public interface MaxRewardedAdListener extends MaxAdListener {

    void onUserRewarded(MaxAd ad, MaxReward reward);
}
