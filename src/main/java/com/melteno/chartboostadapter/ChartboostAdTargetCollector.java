/*
 * Reads the destination and video URLs from a live Chartboost mediation adapter by reflection, for
 * interstitial and rewarded ads. collect checks the format and the adapter's exact class and
 * versions, then walks the held ad's controller to a config object, with a second path used when
 * the first ends in null. text trims values and drops blanks, and material returns null when no
 * value survives.
 */
package com.melteno.chartboostadapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Chartboost SDK 9.12.1 target collector.
 */
public final class ChartboostAdTargetCollector {
    /**
     * Interstitial or rewarded only, with the network name "Chartboost" in any case. maxSdkVersion
     * is unused.
     */
    public boolean supports(String networkName, String adFormat, String maxSdkVersion) {
        // equalsIgnoreCase is false for null, so a null network name is never supported.
        return formatSupported(adFormat)
                && "Chartboost".equalsIgnoreCase(networkName);
    }

    private static boolean matches(Object value) {
        // Both versions are read through public no-argument getters; a failed read gives null and
        // fails the match.
        return value != null
                && "com.applovin.mediation.adapters.ChartboostMediationAdapter".equals(
                value.getClass().getName())
                && "9.12.1".equals(call(value, "getSdkVersion"))
                && "9.12.1.0".equals(call(value, "getAdapterVersion"));
    }

    public Map<String, String> collect(Object adapter, String adFormat) {
        if (!formatSupported(adFormat) || !matches(adapter)) {
            return null;
        }
        Object adapterAd = field(
                adapter,
                "INTERSTITIAL".equals(adFormat) ? "interstitialAd" : "rewardedAd");
        // The controller comes from field b of the ad's adController field; every later step
        // depends on it.
        Object controller = field(field(adapterAd, "adController"), "b");
        Object state = field(field(controller, "b"), "q");
        // The first path reaches config through b, q, a and then l.
        Object config = field(field(state, "a"), "l");
        if (config == null) {
            // The fallback goes through a, k and e on the same controller and runs only when the
            // first path yields null.
            config = field(field(field(controller, "a"), "k"), "e");
        }
        // Field l is preferred; m is used only when l is missing, not a String, blank or the word
        // null.
        String destination = text(field(config, "l"));
        return material(
                null,
                destination == null ? text(field(config, "m")) : destination,
                text(field(config, "j")));
    }

    private static boolean formatSupported(String adFormat) {
        return "INTERSTITIAL".equals(adFormat) || "REWARDED".equals(adFormat);
    }

    private static Object field(Object value, String name) {
        if (value == null) {
            return null;
        }
        try {
            Class<?> type = value.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(value);
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
        } catch (Exception | LinkageError ignored) {
        }
        return null;
    }

    private static Object call(Object value, String name) {
        if (value == null) {
            return null;
        }
        try {
            Method method = value.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(value);
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Trims values and treats blank text or "null" in any case as absent. Example: " NULL " gives
     * null, while " x " gives "x".
     */
    private static String text(Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        String result = ((String) value).trim();
        return result.isEmpty() || "null".equalsIgnoreCase(result) ? null : result;
    }

    /**
     * Returns null rather than an empty map, so collect yields null when every value is absent.
     */
    private static Map<String, String> material(
            String bundleId,
            String destinationUrl,
            String videoUrl) {
        Map<String, String> material = new LinkedHashMap<>();
        put(material, "targetBundleId", bundleId);
        put(material, "destinationUrl", destinationUrl);
        put(material, "videoUrl", videoUrl);
        if (material.isEmpty()) {
            return null;
        }
        return Collections.unmodifiableMap(material);
    }

    private static void put(Map<String, String> material, String key, String value) {
        String text = text(value);
        if (text != null) {
            material.put(key, text);
        }
    }
}
