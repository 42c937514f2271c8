/*
 * Reads advertiser details out of a live Bigo Ads mediation adapter by reflection, for
 * interstitial and rewarded ads. supports filters by network name and format. collect first
 * confirms the adapter's exact class name and both version strings, then readMaterial walks the
 * held ad object through field and call, and material turns the strings it finds into a keyed map.
 * Each reflective step yields null on a missing link or failure, so a broken chain ends in a null
 * result instead of an exception.
 */
package com.melteno.bigoadapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Bigo Ads target collector for SDK 5.3.0 with adapter 5.3.0.1.
 */
public final class BigoAdTargetCollector {
    /**
     * Only interstitial and rewarded formats are accepted. The network name may be any of the
     * three spellings, ignoring case, so "bigoads" also passes. maxSdkVersion plays no part.
     */
    public boolean supports(String networkName, String adFormat, String maxSdkVersion) {
        return supportsNetwork(
                networkName,
                adFormat,
                "Bigo",
                "Bigo Ads",
                "BigoAds"
        );
    }

    public Map<String, String> collect(Object adapter, String adFormat) {
        // All three checks must pass, and the class name is compared exactly, so a subclass of the
        // adapter is rejected.
        if (!matchesAdapter(
                adapter,
                "com.applovin.mediation.adapters.BigoAdsMediationAdapter",
                "5.3.0",
                "5.3.0.1")) {
            return null;
        }
        // An empty map becomes null, so callers get null both for a mismatch and for an ad with
        // nothing readable.
        return nonEmpty(readMaterial(adapter, adFormat));
    }

    static Map<String, String> readMaterial(Object adapter, String adFormat) {
        // The format is checked here because collect does not check it before calling this method.
        if (!"INTERSTITIAL".equals(adFormat) && !"REWARDED".equals(adFormat)) {
            return null;
        }
        Object adapterAd = field(
                adapter,
                "INTERSTITIAL".equals(adFormat) ? "interstitialAd" : "rewardedAd"
        );
        Object ad = call(adapterAd, "f");
        Object creatives = field(ad, "a");
        if (creatives instanceof Collection && !((Collection<?>) creatives).isEmpty()) {
            return null;
        }

        // field passes null along, so a missing O or n leaves creative null and both d and c
        // unread.
        Object creative = field(field(ad, "O"), "n");
        String mime = text(field(creative, "d"));
        // Field c is read only when d is a String starting with video/ in any case: "Video/MP4"
        // qualifies, while "image/png" or a non-String gives null.
        String videoUrl = mime != null
                && mime.toLowerCase(Locale.ROOT).startsWith("video/")
                ? text(field(creative, "c"))
                : null;
        String bundle = text(call(ad, "n"));
        // The pattern needs at least two dot-joined segments, each starting with a letter:
        // "com.example.app" passes, while "example" or "com.1app" become null.
        if (bundle != null && !bundle.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) {
            bundle = null;
        }
        // Positions follow the names array in material: bundle fills targetBundleId, i fills
        // advertiserName, N then a fills destinationUrl, and the last value fills videoUrl.
        return material(
                null,
                null,
                bundle,
                text(call(ad, "i")),
                null,
                text(call(call(ad, "N"), "a")),
                videoUrl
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
        // A null adapter stops the check before getClass, and a version read that fails returns
        // null, which never equals the expected string.
        return value != null
                && className.equals(value.getClass().getName())
                && sdkVersion.equals(call(value, "getSdkVersion"))
                && adapterVersion.equals(call(value, "getAdapterVersion"));
    }

    /**
     * Searches the runtime class and then each superclass for a declared field of any access,
     * returning the first match. Missing fields, refused access and linkage errors all give null.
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
     * getMethod finds only public no-argument methods, declared or inherited. An exception thrown
     * by the method itself is also caught, giving null.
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
     * Needs seven values in the order of names, or indexing throws. Null values are skipped and
     * key order is kept. Example: (null, null, "com.a.b", null, null, null, null) gives the single
     * entry targetBundleId.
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
