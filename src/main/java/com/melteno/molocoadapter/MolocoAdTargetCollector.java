/*
 * Reads the target bundle identifier of an interstitial or rewarded ad already loaded by the
 * Moloco mediation adapter. collect pins the adapter to one exact class and version pair.
 * readMaterial checks the format, follows named private fields from that format's bridge object,
 * and requires two intermediate objects to have exact class names before it calls c() on the
 * second. nonEmpty then turns a map that lacks the id into null.
 */
package com.melteno.molocoadapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * App-local reader for already-loaded Moloco material.
 *
 * <p>Only full-screen bridge entries are inspected. Obfuscated Moloco internals are read
 * reflectively, and any mismatch returns {@code null}. Only the target bundle identifier is read.
 */
public final class MolocoAdTargetCollector {
    public boolean supports(final String originNetworkName, final String formatLabel,
            final String maxSdkVersion) {
        // A true answer here does not check the adapter class or versions that collect also
        // requires.
        return supportsNetwork(originNetworkName, formatLabel, "Moloco");
    }

    public Map<String, String> collect(final Object adapter, final String formatLabel) {

        if (!matchesAdapter(adapter, "com.applovin.mediation.adapters.MolocoMediationAdapter",
                "4.4.0", "4.4.0.0")) return null;
        return nonEmpty(readMaterial(adapter, formatLabel));
    }

    static Map<String, String> readMaterial(final Object adapter, final String formatLabel) {
        if (!"INTERSTITIAL".equals(formatLabel)
                && !"REWARDED".equals(formatLabel)) return null;

        // Any label other than INTERSTITIAL selects rewardedAd here, which is why the format is
        // checked first.
        final Object bridge = field(adapter, "INTERSTITIAL".equals(formatLabel) ? "interstitialAd" : "rewardedAd");
        final Object result = field(field(field(bridge, "a"), "h"), "a");
        // Exact class-name checks reject subclasses and any other object found at bridge.a.h.a,
        // since the fields read next are known only on these classes.
        if (result == null || !"com.moloco.sdk.xenoss.sdkdevkit.android.adrenderer.internal.c".equals(result.getClass().getName())) return null;
        final Object model = field(result, "c");
        if (model == null || !"com.moloco.sdk.internal.ortb.model.e".equals(model.getClass().getName())) return null;
        // A non-String result from c() becomes null through text, leaving an empty map that
        // collect turns into null.
        final Object id = call(model, "c");
        return material(null, null, text(id), null, null, null, null);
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
        // The adapter class must match by exact name. Each version getter must return a String
        // equal to the expected value, and a getter that is absent or throws counts as a mismatch.
        if (target == null || !expectedClass.equals(target.getClass().getName())) return false;
        return expectedSdkVersion.equals(call(target, "getSdkVersion"))
                && expectedAdapterVersion.equals(call(target, "getAdapterVersion"));
    }

    // ---- Reflection helpers ----
    // Any reflection failure, including LinkageError, yields null
    private static Object field(final Object target, final String name) {
        if (target == null) return null;
        try {
            // Only NoSuchFieldException moves the search up a level. A failure from setAccessible
            // or get goes to the outer catch and returns null without trying the parent class.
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
            final Method m = target.getClass().getMethod(name);
            m.setAccessible(true);
            return m.invoke(target);
        } catch (final Exception | LinkageError e) {
            return null;
        }
    }

    // ---- Immutable value helpers ----
    private static String text(final Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * Each call builds a fresh map and wraps it read-only, so callers cannot change the result.
     */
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
        // Null and empty both give null, so collect never hands back an empty map.
        return value == null || value.isEmpty() ? null : value;
    }
}
