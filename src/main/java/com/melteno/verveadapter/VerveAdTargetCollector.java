/*
 * Decides whether a network and format pair qualifies, then reads the loaded interstitial or
 * rewarded ad of one exact adapter class through reflection. It returns that ad's bundle id and
 * link as an unmodifiable map. collect checks the format and the adapter again itself, so it does
 * not depend on supports having been called first. Every reflective step turns a failure into
 * null, which ends up as a missing map entry, and an empty result becomes null.
 */
package com.melteno.verveadapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Collects Verve creative identifiers exposed by its fullscreen adapter wrapper. */
public final class VerveAdTargetCollector {
    /**
     * collect requires this exact class name and both version strings below; any other class or
     * version makes it return null.
     */
    private static final String ADAPTER =
        "com.applovin.mediation.adapters.VerveMediationAdapter";
    private static final String SDK_VERSION = "sdkandroid_b_3.7.1";
    private static final String ADAPTER_VERSION = "3.7.1.0";

    /**
     * maxSdkVersion is ignored. Only the fullscreen formats from a network named "Verve", in any case,
     * qualify.
     */
    public boolean supports(String network, String format, String maxSdkVersion) {
        return supportsNetwork(network, format, "Verve");
    }

    /**
     * Returns null for a non-fullscreen format, a non-matching adapter, or when neither value
     * could be read. Otherwise it returns a map holding targetBundleId, destinationUrl, or both.
     */
    public Map<String, String> collect(Object adapter, String format) {
        if (!"INTERSTITIAL".equals(format) && !"REWARDED".equals(format)) return null;
        if (!matchesAdapter(adapter, ADAPTER, SDK_VERSION, ADAPTER_VERSION)) return null;
        return nonEmpty(readMaterial(adapter, format));
    }

    /**
     * Follows adapter, then the interstitialAd or rewardedAd field, then mAd, and calls
     * getBundleId and getLink on the result. A null at any step carries through as null instead of
     * throwing. Any format other than INTERSTITIAL selects rewardedAd, because this method does
     * not check the format itself.
     */
    static Map<String, String> readMaterial(Object adapter, String format) {
        Object wrapper = field(adapter, "INTERSTITIAL".equals(format)
            ? "interstitialAd" : "rewardedAd");
        Object ad = field(wrapper, "mAd");
        return material(null, null, text(call(ad, "getBundleId")), null, null,
            text(call(ad, "getLink")), null);
    }

    /**
     * The format must equal INTERSTITIAL or REWARDED exactly, including case, while the network
     * name is compared ignoring case. A null network never matches, because equalsIgnoreCase
     * returns false for null.
     */
    private static boolean supportsNetwork(String network, String format,
            String... networks) {
        if (!"INTERSTITIAL".equals(format) && !"REWARDED".equals(format)) return false;
        for (String supported : networks) {
            if (supported.equalsIgnoreCase(network)) return true;
        }
        return false;
    }

    /**
     * Compares the exact runtime class name, so a subclass fails. If a version getter cannot be
     * called, it yields null, which String.equals treats as no match.
     */
    private static boolean matchesAdapter(Object adapter, String name, String sdk,
            String adapterVersion) {
        return adapter != null && name.equals(adapter.getClass().getName())
            && sdk.equals(call(adapter, "getSdkVersion"))
            && adapterVersion.equals(call(adapter, "getAdapterVersion"));
    }

    /**
     * Searches declared fields from the runtime class up through each superclass, so private
     * fields of parent classes are found too. Returns null for a null owner, an unknown name, or
     * an access failure.
     */
    private static Object field(final Object owner, final String name) {
        if (owner == null) return null;
        try {
            Class<?> type = owner.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(owner);
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
        } catch (Exception | LinkageError ignored) {
        }
        return null;
    }

    /**
     * getMethod finds only public no-argument methods, including inherited ones. Any failure
     * returns null, including an exception thrown by the invoked method.
     */
    private static Object call(final Object owner, final String name) {
        if (owner == null) return null;
        try {
            Method method = owner.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(owner);
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Empty strings are kept, so an empty bundle id still produces an entry.
     */
    private static String text(Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * Keys are added in a fixed order and null values are skipped. For example, bundle id b with a
     * null link gives {targetBundleId=b}.
     */
    private static Map<String, String> material(String appName, String appStoreId,
            String bundleId, String advertiserName, String advertiserDomain,
            String destinationUrl, String videoUrl) {
        String[] names = {"targetAppName", "appStoreId", "targetBundleId",
            "advertiserName", "advertiserDomain", "destinationUrl", "videoUrl"};
        String[] values = {appName, appStoreId, bundleId, advertiserName,
            advertiserDomain, destinationUrl, videoUrl};
        Map<String, String> output = new LinkedHashMap<String, String>();
        for (int i = 0; i < names.length; i++) {
            if (values[i] != null) output.put(names[i], values[i]);
        }
        return Collections.unmodifiableMap(output);
    }

    /**
     * An empty map becomes null, so callers see a single "nothing found" value.
     */
    private static Map<String, String> nonEmpty(Map<String, String> value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
