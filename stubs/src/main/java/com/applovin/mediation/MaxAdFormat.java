/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * Written from the project's caller: MaxTargetReader.kt matches INTERSTITIAL and REWARDED. BANNER is the format
 * of the ads a stand-in MaxAdView loads.
 */
package com.applovin.mediation;

public enum MaxAdFormat {
    INTERSTITIAL,
    REWARDED,
    BANNER
}
