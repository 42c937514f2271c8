/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * Told the revenue of each shown ad: a stand-in fullscreen ad calls onAdRevenuePaid right after onAdDisplayed,
 * a stand-in banner right after onAdLoaded. The revenue is MaxAd.getRevenue(), taken from the ad unit id.
 */
package com.applovin.mediation;

public interface MaxAdRevenueListener {

    void onAdRevenuePaid(MaxAd ad);
}
