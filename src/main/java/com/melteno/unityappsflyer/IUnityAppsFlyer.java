/*
 * Declares the AppsFlyer operations forwarded to the host: logging plain events, revenue events
 * and ad revenue, reading attribution data such as organic status, conversion data and the
 * AppsFlyer UID, and setting the customer user id, additional data and uninstall token. Structured
 * arguments such as messageObject and additionalParameters are passed as strings, and the queries
 * return strings or a boolean.
 */
package com.melteno.unityappsflyer;

/**
 * The attribution calls that UnityAppsFlyer forwards; the host hands in the implementation through
 * UnityAppsFlyer.setImpl.
 */
public interface IUnityAppsFlyer {
    void logEvent(String eventType, String messageObject);

    void logRevenueEvent(String eventName, double amount, String currencyId, String additionalParameters);

    void logAdRevenue(double amount, String mediationNetwork, String monetizationNetwork, String eventName,
                      String currencyId, String countryCode, String additionalParameters, String reserved1,
                      String reserved2);

    boolean isOrganic();

    String getConversionData();

    String getAttrNetwork();

    void disableRequestServer();

    String getAttributionId();

    String getAppsFlyerUID();

    void setAdditionalData(String messageObject);

    void updateUninstallToken(String messageObject);

    void setCustomerUserId(String customerUserId);

    void logAndOpenStore(String eventType, String messageObject);

    void logCrossPromoteImpression(String eventType, String messageObject);
}
