/*
 * Reads the click-through destination URL of an interstitial or rewarded ad already loaded by the
 * InMobi mediation adapter and returns it as an unmodifiable single-entry map, or null. supports
 * is a cheap gate on network name and format. collect repeats the format check, pins the adapter
 * to one exact class and version pair, then walks private fields and zero-argument methods by name
 * down to the ad object that readAd inspects. Every reflective step goes through field and call,
 * which turn null input or any failure into null, so a broken link anywhere makes the result null
 * instead of throwing.
 */
package com.melteno.inmobiadapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * App-local InMobi material reader for a loaded full-screen ad.
 *
 * <p>Opaque InMobi internals are inspected reflectively, and any mismatch returns {@code null}.
 */
public final class InmobiAdTargetCollector {
    /**
     * Only the network name, compared case-insensitively, and the format decide the answer;
     * maxSdkVersion is not consulted.
     */
    public boolean supports(final String originNetworkName, final String formatLabel,
            final String maxSdkVersion) {
        return supportsNetwork(originNetworkName, formatLabel, "InMobi");
    }

    public Map<String, String> collect(final Object adapter, final String formatLabel) {
        // Checked here as well because collect does not rely on supports having been called first;
        // a null label also returns null.
        if (!"INTERSTITIAL".equals(formatLabel)
                && !"REWARDED".equals(formatLabel)) {
            return null;
        }

        // Only the known adapter class and versions are inspected
        if (!matchesAdapter(adapter, "com.applovin.mediation.adapters.InMobiMediationAdapter",
                "11.3.0", "11.3.0.1")) {
            return null;
        }

        final String adFieldName = "INTERSTITIAL".equals(formatLabel)
                ? "interstitialAd" : "rewardedAd";
        final Object bridgeAd = field(adapter, adFieldName);
        // Each helper returns null for a null target, so one missing link makes every later value
        // in the chain null, and readAd then returns null.
        final Object adManager = field(bridgeAd, "mAdManager");
        final Object loadedAd = field(adManager, "h");
        final Object inmobiAd = call(loadedAd, "q");

        return readAd(inmobiAd);
    }

    /**
     * Requires the markup type inmobiJson and a content object of exactly class
     * com.inmobi.media.w9, so a subclass or any other type returns null. A null ad fails the first
     * test because call returns null.
     */
    static Map<String, String> readAd(final Object ad) {
        if (!"inmobiJson".equals(call(ad, "getMarkupType"))) return null;

        final Object content = call(ad, "getPubContent");
        if (content == null || !"com.inmobi.media.w9".equals(content.getClass().getName())) {
            return null;
        }

        final Object nativeValue = field(content, "b");
        // getUrl is invoked on whatever getMainLink returns. A non-String URL becomes null, the
        // map comes out empty, and nonEmpty turns it into null.
        final Object link = call(call(nativeValue, "getMainLink"), "getUrl");
        return nonEmpty(material(
                null,
                null,
                null,
                null,
                null,
                text(link),
                null));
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
        // Matching on the exact class name rejects subclasses, and each version getter must return
        // a String equal to the expected value.
        if (target == null || !expectedClass.equals(target.getClass().getName())) return false;
        return expectedSdkVersion.equals(call(target, "getSdkVersion"))
                && expectedAdapterVersion.equals(call(target, "getAdapterVersion"));
    }

    // ---- Reflection helpers ----
    // Any reflection failure, including LinkageError, yields null
    private static Object field(final Object target, final String name) {
        if (target == null) return null;
        try {
            // getDeclaredField sees one class only, so the loop climbs the superclass chain; a
            // field in a subclass hides a parent field with the same name.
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
            // Values line up with keys by position, and a null value leaves its key out.
            if (values[i] != null) out.put(keys[i], values[i]);
        }
        return Collections.unmodifiableMap(out);
    }

    private static Map<String, String> nonEmpty(final Map<String, String> value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
