/*
 * For interstitial and rewarded ads, reads the advertiser domain that a specific mediation adapter
 * holds internally. supports makes a quick check on the network name and ad format. collect then
 * requires the exact adapter class name and pinned SDK and adapter versions before reading
 * anything. It reads the adapter's private ad field through reflection and walks to the auction
 * result's domain list. The domain goes into a small key-value map, and null is returned whenever
 * any step does not match.
 */
package com.melteno.bidmachineadapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BidmachineAdTargetCollector {
    /** Checks whether network and ad format are supported. */
    public boolean supports(String network, String adType, String maxSdkVersion) {
        // Matches "Bidmachine" or "BidMachine" ignoring case, and only for the two full-screen
        // formats.
        return supportsNetwork(
                network, adType, "Bidmachine", "BidMachine");
    }

    public Map<String, String> collect(Object adapter, String adType) {
        if (!"INTERSTITIAL".equals(adType) && !"REWARDED".equals(adType)) return null;
        // Reflection is attempted only when the class and both version strings match exactly,
        // because the field and method names read below are tied to that adapter build.
        if (!matchesAdapter(adapter, "com.applovin.mediation.adapters.BidMachineMediationAdapter", "3.7.0", "3.7.0.0")) return null;
        return nonEmpty(readMaterial(adapter, adType));
    }

    static Map<String, String> readMaterial(Object adapter, String adType) {
        // Each reflective step returns null on failure and passes null input through, so a break
        // anywhere in the chain ends with no domain and an empty map.
        Object adWrapper = field(adapter, "INTERSTITIAL".equals(adType) ? "interstitialAd" : "rewardedAd");
        Object auctionResult = call(adWrapper, "getAuctionResult");
        Object rawDomains = call(auctionResult, "getAdDomains");
        // A domain is taken only when the list holds exactly one entry, so two domains yield none
        // rather than an arbitrary choice.
        String realDomain = text(only(rawDomains));
        return material(null, null, null, null, realDomain, null, null);
    }

    private static boolean supportsNetwork(String network, String adType, String... accepted) {
        if (!"INTERSTITIAL".equals(adType) && !"REWARDED".equals(adType)) return false;
        for (String value : accepted) if (value.equalsIgnoreCase(network)) return true;
        return false;
    }

    private static boolean matchesAdapter(Object adapter, String className, String sdkVersion, String adapterVersion) {
        return adapter != null
                && className.equals(adapter.getClass().getName())
                && sdkVersion.equals(call(adapter, "getSdkVersion"))
                && adapterVersion.equals(call(adapter, "getAdapterVersion"));
    }

    private static Object field(Object target, String name) {
        if (target == null) return null;
        try {
            // getDeclaredField only sees the exact class, so the loop walks up the superclasses
            // until the field is found or the hierarchy ends.
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field found = type.getDeclaredField(name);
                    found.setAccessible(true);
                    return found.get(target);
                } catch (NoSuchFieldException ignored) {
                }
            }
        } catch (Exception | LinkageError ignored) {
        }
        return null;
    }

    private static Object call(Object target, String name) {
        if (target == null) return null;
        try {
            // getMethod finds only public no-argument methods, including inherited ones; any
            // failure, including a LinkageError, returns null.
            Method method = target.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    private static String text(Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * Accepts an array or a Collection with exactly one element; for example ["x.com", "y.com"] or
     * an empty list gives null.
     */
    private static Object only(Object value) {
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            return values.length == 1 ? values[0] : null;
        }
        if (value instanceof Collection) {
            Collection<?> values = (Collection<?>) value;
            return values.size() == 1 ? values.iterator().next() : null;
        }
        return null;
    }

    private static Map<String, String> material(String name, String appId, String bundle,
            String advertiser, String domain, String clickUrl, String video) {
        // keys and values are parallel arrays matched by index, so their order must stay in step.
        String[] keys = {"targetAppName", "appStoreId", "targetBundleId",
                "advertiserName", "advertiserDomain", "destinationUrl", "videoUrl"};
        String[] values = {name, appId, bundle, advertiser, domain, clickUrl, video};
        Map<String, String> result = new LinkedHashMap<>();
        for (int index = 0; index < keys.length; index++) {
            // Null values are left out, and LinkedHashMap keeps the key order; the map returned
            // below is unmodifiable.
            if (values[index] != null) result.put(keys[index], values[index]);
        }
        return Collections.unmodifiableMap(result);
    }

    private static Map<String, String> nonEmpty(Map<String, String> value) {
        // Turns an empty result into null, so collect returns null when no domain was found.
        return value == null || value.isEmpty() ? null : value;
    }
}
