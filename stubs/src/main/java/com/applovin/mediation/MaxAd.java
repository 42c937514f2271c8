/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * Written from the project's callers: MaxTargetReader.kt reads format, networkName, creativeId and
 * networkPlacement; MaxBannerAttachGuard.kt passes a MaxAd on. getAdUnitId() and getRevenue() carry back what the
 * caller put in the ad unit id (see com.applovin.mediation.ads.StandInAds for the rules).
 */
package com.applovin.mediation;

public interface MaxAd {

    MaxAdFormat getFormat();

    /** "AppLovin" for every stand-in ad. */
    String getNetworkName();

    /** Unique per loaded ad: "<ad unit id>#<sequence>". */
    String getCreativeId();

    /** The ad unit id the ad was loaded for. */
    String getNetworkPlacement();

    String getAdUnitId();

    /** The revenue in USD taken from the ad unit id ("...@<revenue>"), 0.0 when it names none. */
    double getRevenue();
}
