/*
 * Pulls ad material (target bundle id, destination URL and video URL) out of a loaded TaurusX
 * interstitial or rewarded ad held by the AppLovin mediation adapter, by reading its internal
 * fields through reflection. collect proceeds only for a supported format and an adapter of
 * exactly the expected class with the pinned SDK and adapter versions, because the field path it
 * walks is tied to those versions. A missing link anywhere on that path yields null rather than an
 * exception. text cleans each value and material drops the absent ones, returning null when
 * nothing was found.
 */
package com.melteno.taurusxadapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class TaurusxAdTargetCollector {

    /**
     * Accepts the "TaurusX" or "Webeye" network name, case-insensitively, for the two full-screen
     * formats; maxSdkVersion is not consulted.
     */
    public boolean supports(String adNetwork, String format, String maxSdkVersion) {
        return formatSupported(format)
                && ("TaurusX".equalsIgnoreCase(adNetwork) || "Webeye".equalsIgnoreCase(adNetwork));
    }

    private static boolean matches(Object adapter) {
        return adapter != null
                && "com.applovin.mediation.adapters.TaurusXMediationAdapter".equals(adapter.getClass().getName())
                && "1.7.3".equals(call(adapter, "getSdkVersion"))
                && "1.16.3.1".equals(call(adapter, "getAdapterVersion"));
    }

    public Map<String, String> collect(Object adapter, String format) {
        if (!formatSupported(format) || !matches(adapter)) {
            return null;
        }
        boolean interstitial = "INTERSTITIAL".equals(format);
        // The two formats keep their ads in different adapter fields and use different nested
        // field names, so each step picks its name by format.
        Object ads = field(adapter, interstitial ? "taurusXInterstitialAds" : "taurusXRewardedAds");
        Object top = field(ads, interstitial ? "a" : "p");
        Object reward = field(field(ads, interstitial ? "p" : "m"), "p");
        // Each value passes through text, so non-strings, blanks and the literal "null" are
        // dropped before material builds the map.
        return material(text(field(top, "a")), text(field(reward, "k")), text(field(reward, "u")));
    }

    private static boolean formatSupported(String format) {
        return "INTERSTITIAL".equals(format) || "REWARDED".equals(format);
    }

    /**
     * Walks up the superclass chain, because the field may be declared on a parent class; any
     * reflection error other than a missing field ends the search with null.
     */
    private static Object field(Object target, String name) {
        if (target == null) return null;
        try {
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
        } catch (Exception | LinkageError ignored) {
            return null;
        }
        return null;
    }

    /**
     * Uses getMethod, so only public no-argument methods are found; any failure returns null,
     * which then fails the version checks.
     */
    private static Object call(Object target, String name) {
        if (target == null) return null;
        try {
            Method method = target.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Returns the trimmed string, or null for non-strings, blank text and any casing of "null";
     * for example " NULL " gives null.
     */
    private static String text(Object value) {
        if (!(value instanceof String)) return null;
        String trimmed = ((String) value).trim();
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) return null;
        return trimmed;
    }

    /**
     * A LinkedHashMap keeps the keys in insertion order, and an empty result becomes null so
     * callers see either real material or nothing.
     */
    private static Map<String, String> material(String targetBundleId, String destinationUrl, String videoUrl) {
        Map<String, String> material = new LinkedHashMap<>();
        put(material, "targetBundleId", targetBundleId);
        put(material, "destinationUrl", destinationUrl);
        put(material, "videoUrl", videoUrl);
        return material.isEmpty() ? null : Collections.unmodifiableMap(material);
    }

    private static void put(Map<String, String> material, String key, String value) {
        String text = text(value);
        if (text != null) {
            material.put(key, text);
        }
    }
}
