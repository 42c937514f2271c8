/*
 * Reads a bundle id and advertiser domain from a loaded Fyber interstitial or rewarded ad by
 * reflecting into the mediation adapter. collect checks the format, then the adapter's exact class
 * name and versions, before readMaterial follows the spot field, its ad content and a payload. No
 * hop checks classes. Each lookup returns null on a missing field or method or on any failure, and
 * text drops values that are not strings. An empty result becomes null.
 */
package com.melteno.fyberadapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FyberAdTargetCollector {
    /**
     * maxSdkVersion is ignored. The format and a case-insensitive name match decide.
     */
    public boolean supports(final String networkName, final String adFormat, final String maxSdkVersion) {
        // The two candidates are compared ignoring case, and a null name matches neither.
        return supportsNetwork(
                networkName,
                adFormat,
                "Fyber",
                "DT Exchange");
    }

    public Map<String, String> collect(final Object networkObject, final String format) {
        // The format is checked before the adapter, so an unsupported format never runs the
        // reflective version getters.
        if (!"INTERSTITIAL".equals(format) && !"REWARDED".equals(format)) {
            return null;
        }
        if (!matchesAdapter(
                networkObject,
                "com.applovin.mediation.adapters.InneractiveMediationAdapter",
                "8.4.3",
                "8.4.3.0")) {
            return null;
        }
        return nonEmpty(readMaterial(networkObject, format));
    }

    /**
     * Any format other than INTERSTITIAL reads rewardedSpot when this method is called directly
     * within the package.
     */
    static Map<String, String> readMaterial(final Object adapterObject, final String format) {
        final Object ad = call(
                field(
                        adapterObject,
                        "INTERSTITIAL".equals(format) ? "interstitialSpot" : "rewardedSpot"),
                "getAdContent");
        // A null ad or payload leaves both values null, and collect then returns null through
        // nonEmpty.
        final Object payload = field(ad, "b");
        // Position 2 maps to targetBundleId and position 4 to advertiserDomain. They are taken
        // from payload field x and from getAdvertiserDomain called on payload field r.
        return material(
                null,
                null,
                text(field(payload, "x")),
                null,
                text(call(
                        field(payload, "r"),
                        "getAdvertiserDomain")),
                null,
                null);
    }

    private static boolean supportsNetwork(
            final String networkName,
            final String adFormat,
            final String... candidates) {
        if (!"INTERSTITIAL".equals(adFormat) && !"REWARDED".equals(adFormat)) {
            return false;
        }
        for (final String candidate : candidates) {
            if (candidate.equalsIgnoreCase(networkName)) return true;
        }
        return false;
    }

    private static boolean matchesAdapter(
            final Object networkObject,
            final String adapterClassName,
            final String expectedSdkVersion,
            final String expectedAdapterVersion) {
        return networkObject != null
                && adapterClassName.equals(networkObject.getClass().getName())
                && expectedSdkVersion.equals(call(networkObject, "getSdkVersion"))
                && expectedAdapterVersion.equals(call(networkObject, "getAdapterVersion"));
    }

    /**
     * Walks from the runtime class up through its superclasses, and the first declaring class
     * wins. Any failure gives null.
     */
    private static Object field(final Object target, final String name) {
        if (target == null) return null;
        try {
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    final Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (final NoSuchFieldException missing) {
                    type = type.getSuperclass();
                }
            }
        } catch (final Exception | LinkageError ignored) {
            return null;
        }
        return null;
    }

    /**
     * Only public zero-argument methods are found. Exceptions thrown by the method are wrapped by
     * invoke and end as null.
     */
    private static Object call(final Object target, final String name) {
        if (target == null) return null;
        try {
            final Method method = target.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (final Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Non-string values, including null, become null.
     */
    private static String text(final Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * At least seven values are required, matched to keys by position. Nulls are skipped and key
     * order is kept.
     */
    private static Map<String, String> material(final String... values) {
        final String[] keys = {
                "targetAppName", "appStoreId", "targetBundleId", "advertiserName",
                "advertiserDomain", "destinationUrl", "videoUrl"
        };
        final Map<String, String> value = new LinkedHashMap<String, String>();
        for (int index = 0; index < keys.length; index++) {
            if (values[index] != null) value.put(keys[index], values[index]);
        }
        return Collections.unmodifiableMap(value);
    }

    private static Map<String, String> nonEmpty(final Map<String, String> value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
