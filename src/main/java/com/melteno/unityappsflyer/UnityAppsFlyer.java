/*
 * Static facade that forwards every call to one IUnityAppsFlyer delegate held in a static field.
 * Calls made before setImpl supplies a delegate are ignored, and the getters then return fixed
 * defaults: organic true, "{}" for conversion data, and empty strings for identifiers. Calling
 * setImpl again replaces the delegate for all later calls.
 */
package com.melteno.unityappsflyer;

import android.util.Log;

public class UnityAppsFlyer {

    private static final String TAG = "UnityAppsFlyer";
    /**
     * The single shared delegate. It stays null until setImpl, so every forwarding method checks
     * it before use.
     */
    private static IUnityAppsFlyer impl;

    /**
     * Replaces any earlier delegate. Passing null puts the facade back on its default behavior.
     * The version line is logged on every call, not only the first.
     */
    public static void setImpl(IUnityAppsFlyer impl) {
        UnityAppsFlyer.impl = impl;
        Log.i(TAG, "UnityAppsFlyer Version: 7.0.0");
    }

    public static IUnityAppsFlyer getImpl() {
        return impl;
    }

    public static void logEvent(String eventType, String messageObject) {
        if (impl != null) impl.logEvent(eventType, messageObject);
    }

    public static void logRevenueEvent(String eventName, double amount, String currencyId, String additionalParameters) {
        if (impl != null) impl.logRevenueEvent(eventName, amount, currencyId, additionalParameters);
    }

    /**
     * All nine arguments, including reserved1 and reserved2, are passed through unchanged and in
     * the same order.
     */
    public static void logAdRevenue(double amount,
                                    String mediationNetwork,
                                    String monetizationNetwork,
                                    String eventName,
                                    String currencyId,
                                    String countryCode,
                                    String additionalParameters,
                                    String reserved1,
                                    String reserved2) {
        if (impl != null) impl.logAdRevenue(amount, mediationNetwork, monetizationNetwork, eventName, currencyId, countryCode, additionalParameters, reserved1, reserved2);
    }

    /**
     * With no delegate the install is reported as organic (true), not as non-organic.
     */
    public static boolean isOrganic() {
        if (impl != null) return impl.isOrganic();
        return true;
    }

    /**
     * With no delegate this returns "{}", an empty JSON object, rather than null or an empty
     * string.
     */
    public static String getConversionData() {
        if (impl != null) return impl.getConversionData();
        return "{}";
    }

    public static String getAttrNetwork() {
        if (impl != null) return impl.getAttrNetwork();
        return "";
    }

    public static void disableRequestServer() {
        if (impl != null) impl.disableRequestServer();
    }

    public static String getAttributionId() {
        if (impl != null) return impl.getAttributionId();
        return "";
    }

    public static String getAppsFlyerUID() {
        if (impl != null) return impl.getAppsFlyerUID();
        return "";
    }

    public static void setAdditionalData(String messageObject) {
        if (impl != null) impl.setAdditionalData(messageObject);
    }

    public static void updateUninstallToken(String messageObject) {
        if (impl != null) impl.updateUninstallToken(messageObject);
    }

    /**
     * Unlike the other forwarders, this one also refuses a null id. Either failure case logs an
     * error instead of passing silently.
     */
    public static void setCustomerUserId(String customerUserId) {
        if (impl != null && customerUserId != null) {
            impl.setCustomerUserId(customerUserId);
        } else {
            Log.e(TAG, "setCustomerUserId: impl is null or customerUserId is null");
        }
    }

    public static void logAndOpenStore(String eventType, String messageObject) {
        if (impl != null) impl.logAndOpenStore(eventType, messageObject);
    }

    public static void logCrossPromoteImpression(String eventType, String messageObject) {
        if (impl != null) impl.logCrossPromoteImpression(eventType, messageObject);
    }
}
