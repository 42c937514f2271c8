/*
 * Stand-in for the engage module's TEUserAnalyticsHelper (another module of this SDK family, not
 * in this build). The engage module is what records the user's analytics; without it no block has
 * been exported, so each getter answers null, which GriffinTEHelper reads as "no data".
 */
package com.melteno.engage.te.domain;

public final class TEUserAnalyticsHelper {
    private static final TEUserAnalyticsHelper INSTANCE = new TEUserAnalyticsHelper();

    public static TEUserAnalyticsHelper getInstance() {
        return INSTANCE;
    }

    public String getUserAnalyticsDataAsJson() { return null; }

    public String getActivateAnalyticsDataAsJson() { return null; }

    public String getPayAnalyticsDataAsJson() { return null; }

    public String getClearLevelAnalyticsDataAsJson() { return null; }

    public String getAdsAnalyticsDataAsJson() { return null; }

    public String getAdsRevenueDataAsJson() { return null; }

    public String getAdsRVDataAsJson() { return null; }

    public String getAdsFSDataAsJson() { return null; }

    public String getAdsBannerDataAsJson() { return null; }
}
