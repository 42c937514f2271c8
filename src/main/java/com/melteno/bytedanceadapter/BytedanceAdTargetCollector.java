/*
 * Reads app name, bundle id and destination from a live Pangle/ByteDance mediation adapter by
 * reflection, for interstitial and rewarded ads. collect checks the format and then the adapter's
 * exact class and version strings before readMaterial follows a chain of fields and no-argument
 * calls down to one creative's metadata object. Each step passes null along on a missing link or
 * failure, and an empty result is returned as null.
 */
package com.melteno.bytedanceadapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Pangle/ByteDance SDK 8.1.0.3 target collector.
 */
public final class BytedanceAdTargetCollector {
    /**
     * Accepts only interstitial and rewarded, with "Pangle", "ByteDance" or "Toutiao" in any case.
     * maxSdkVersion is unused.
     */
    public boolean supports(String networkName, String adFormat, String maxSdkVersion) {
        return supportsNetwork(
                networkName,
                adFormat,
                "Pangle",
                "ByteDance",
                "Toutiao"
        );
    }

    public Map<String, String> collect(Object adapter, String adFormat) {
        // The format is checked before the adapter because readMaterial treats any format other
        // than INTERSTITIAL as rewarded.
        if (!"INTERSTITIAL".equals(adFormat) && !"REWARDED".equals(adFormat)) {
            return null;
        }
        // The class name must match exactly, and both version strings must equal the values read
        // through public getters.
        if (!matchesAdapter(
                adapter,
                "com.applovin.mediation.adapters.ByteDanceMediationAdapter",
                "8.1.0.3",
                "8.1.0.3.0")) {
            return null;
        }
        return nonEmpty(readMaterial(adapter, adFormat));
    }

    static Map<String, String> readMaterial(Object adapter, String adFormat) {
        Object adapterAd = field(
                adapter,
                "INTERSTITIAL".equals(adFormat) ? "interstitialAd" : "rewardedAd"
        );
        // Each link may be null. field and call pass null along, so a missing fm or jnr result
        // ends with an empty map.
        Object service = field(adapterAd, "fm");
        // Continues only when jnr returns exactly one creative. With none or several, materialMeta
        // is null and nothing is read.
        Object creative = only(call(service, "jnr"));
        Object materialMeta = call(creative, "iat");
        // Positions follow the names in material: ro fills targetAppName, lb fills targetBundleId
        // and fm fills destinationUrl. The other four stay absent.
        return material(
                text(call(materialMeta, "ro")),
                null,
                text(call(materialMeta, "lb")),
                null,
                null,
                text(call(materialMeta, "fm")),
                null
        );
    }

    private static boolean supportsNetwork(
            String networkName,
            String adFormat,
            String... values
    ) {
        if (!"INTERSTITIAL".equals(adFormat) && !"REWARDED".equals(adFormat)) {
            return false;
        }
        for (String value : values) {
            // equalsIgnoreCase returns false for null, so a null networkName is never supported.
            if (value.equalsIgnoreCase(networkName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesAdapter(
            Object value,
            String className,
            String sdkVersion,
            String adapterVersion
    ) {
        return value != null
                && className.equals(value.getClass().getName())
                && sdkVersion.equals(call(value, "getSdkVersion"))
                && adapterVersion.equals(call(value, "getAdapterVersion"));
    }

    /**
     * Tries the runtime class first and then each superclass, so a field in a subclass hides one
     * of the same name above it. Any failure gives null.
     */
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

    /**
     * A throw from the invoked method arrives wrapped and is caught like a lookup failure, giving
     * null.
     */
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

    private static String text(Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * Accepts an array or a Collection with exactly one element. Example: a one-item list gives
     * that item, while an empty list, a two-element array or any other type gives null.
     */
    private static Object only(Object value) {
        if (value instanceof Object[]) {
            Object[] values = (Object[]) value;
            return values.length == 1 ? values[0] : null;
        }
        if (!(value instanceof Collection)) {
            return null;
        }
        Collection<?> values = (Collection<?>) value;
        return values.size() == 1 ? values.iterator().next() : null;
    }

    /**
     * Keys are added in names order, and absent values are left out.
     */
    private static Map<String, String> material(String... values) {
        String[] names = {
                "targetAppName",
                "appStoreId",
                "targetBundleId",
                "advertiserName",
                "advertiserDomain",
                "destinationUrl",
                "videoUrl"
        };
        Map<String, String> material = new LinkedHashMap<>();
        for (int index = 0; index < names.length; index++) {
            String value = values[index];
            if (value != null) {
                material.put(names[index], value);
            }
        }
        return Collections.unmodifiableMap(material);
    }

    private static Map<String, String> nonEmpty(Map<String, String> material) {
        return material == null || material.isEmpty() ? null : material;
    }

}
