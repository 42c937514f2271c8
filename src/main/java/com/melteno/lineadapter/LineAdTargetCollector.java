/*
 * Reads the advertiser name, the destination URL and, for MOVIE material only, the video URL from
 * an interstitial or rewarded ad already loaded by the Line mediation adapter. collect first pins
 * the adapter to one class and version pair. readMaterial then checks the format and follows a
 * chain of named private fields from the bridge object for that format. nonEmpty turns a result
 * with no values into null. All field and method access goes through helpers that return null on
 * null input or on any reflection failure.
 */
package com.melteno.lineadapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * App-local reader for already-loaded Line material.
 *
 * <p>Only full-screen bridge entries are inspected. Obfuscated Line internals are read
 * reflectively, and any mismatch returns {@code null}.
 */
public final class LineAdTargetCollector {
    /**
     * Only the name and the format decide: "LINE" in any letter case matches, and maxSdkVersion is
     * ignored.
     */
    public boolean supports(final String originNetworkName, final String formatLabel,
            final String maxSdkVersion) {
        return supportsNetwork(originNetworkName, formatLabel, "Line");
    }

    public Map<String, String> collect(final Object adapter, final String formatLabel) {

        // This guard runs before the format check in readMaterial, so a mismatched adapter returns
        // null whatever the label.
        if (!matchesAdapter(adapter, "com.applovin.mediation.adapters.LineMediationAdapter",
                "3.1.1", "3000.1.1.0")) return null;
        return nonEmpty(readMaterial(adapter, formatLabel));
    }

    /**
     * Package-visible, and it may return an empty map rather than null; only collect applies
     * nonEmpty.
     */
    static Map<String, String> readMaterial(final Object adapter, final String formatLabel) {
        if (!"INTERSTITIAL".equals(formatLabel)
                && !"REWARDED".equals(formatLabel)) return null;

        final Object bridge = field(adapter, "INTERSTITIAL".equals(formatLabel) ? "interstitialAd" : "rewardedAd");
        // If any link in bridge.j.l.a is missing, result is null, every later read is null too,
        // and the returned map is empty.
        final Object result = field(field(field(bridge, "j"), "l"), "a");
        final Object secondary = field(result, "h");

        // The video URL is only read for MOVIE material.
        final Object type = field(result, "a");
        // name() is public on enums, so getMethod finds it and a constant named MOVIE matches; a
        // null type, or one without name(), gives false.
        final boolean isVideo = "MOVIE".equals(call(type, "name"));
        final String url = isVideo ? text(field(secondary, "a")) : null;
        return material(
                null,
                null,
                null,
                text(field(result, "n")),
                null,
                text(field(field(result, "f"), "b")),
                url);
    }

    // ---- Boolean gate ----
    private static boolean supportsNetwork(final String originNetworkName, final String formatLabel,
            final String... ids) {
        if (!"INTERSTITIAL".equals(formatLabel)
                && !"REWARDED".equals(formatLabel)) {
            return false;
        }
        for (final String id : ids) {
            if (id.equalsIgnoreCase(originNetworkName)) return true;
        }
        return false;
    }

    // ---- Structural guards ----
    private static boolean matchesAdapter(final Object target, final String expectedClass,
            final String expectedSdkVersion, final String expectedAdapterVersion) {
        if (target == null || !expectedClass.equals(target.getClass().getName())) return false;
        return expectedSdkVersion.equals(call(target, "getSdkVersion"))
                && expectedAdapterVersion.equals(call(target, "getAdapterVersion"));
    }

    // ---- Reflection helpers ----
    // Any reflection failure, including LinkageError, yields null
    private static Object field(final Object target, final String name) {
        if (target == null) return null;
        try {
            for (Class<?> cls = target.getClass(); cls != null; cls = cls.getSuperclass()) {
                try {
                    final Field f = cls.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target);
                } catch (NoSuchFieldException ignored) {
                    // Search superclass
                }
            }
            return null;
        } catch (final Exception | LinkageError e) {
            return null;
        }
    }

    // Any reflection failure, including LinkageError, yields null
    private static Object call(final Object target, final String name) {
        if (target == null) return null;
        try {
            // getMethod finds only public zero-argument methods, inherited ones included.
            // setAccessible covers public methods declared in a non-public class, and an exception
            // thrown by the invoked method is also turned into null.
            final Method m = target.getClass().getMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (final Exception | LinkageError e) {
            return null;
        }
    }

    // ---- Immutable value helpers ----
    private static String text(final Object value) {
        // Values that are not Strings are dropped rather than converted with toString.
        return value instanceof String ? (String) value : null;
    }

    private static Map<String, String> material(final String... values) {
        final String[] keys = {
                "targetAppName",
                "appStoreId",
                "targetBundleId",
                "advertiserName",
                "advertiserDomain",
                "destinationUrl",
                "videoUrl"
        };
        final Map<String, String> out = new LinkedHashMap<String, String>();
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) out.put(keys[i], values[i]);
        }
        return Collections.unmodifiableMap(out);
    }

    private static Map<String, String> nonEmpty(final Map<String, String> value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
