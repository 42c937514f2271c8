/*
 * Reads Yandex creative data for two accepted adapter class names with matching versions. It walks
 * a fixed chain of fields from the fullscreen wrapper down to a native ad object, checking at each
 * hop that the value's exact class name, under the yads prefix, is the expected one. select
 * chooses one ad asset, optionally by placement. asset and the media chain then supply the
 * advertiser domain, destination URL and video URL. An unexpected class, a missing field, an
 * ambiguous match or a runtime exception anywhere gives null.
 */
package com.melteno.yandexadapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Reads Yandex fullscreen ad target data from the adapter through reflection. */
public final class YandexAdTargetCollector {
    private static final String ADAPTER =
        "com.applovin.mediation.adapters.YandexMediationAdapter";
    /**
     * Accepted alongside ADAPTER; either class must still report both version strings below.
     */
    private static final String WRAPPED_ADAPTER =
        "com.melteno.yandexadapter.DGYandexMediationAdapter";
    private static final String SDK_VERSION = "7.18.5";
    private static final String ADAPTER_VERSION = "7.18.5.0";

    public boolean supports(String network, String format, String maxSdkVersion) {
        // maxSdkVersion is ignored. Only the fullscreen formats from a network named "Yandex", in any
        // case, qualify.
        return "Yandex".equalsIgnoreCase(network) && fullscreen(format);
    }

    public Map<String, String> collect(Object adapter, String format) {
        return collect(adapter, format, null);
    }

    public Map<String, String> collect(Object adapter, String format,
            String placement) {
        // Checks the format and adapter before any reflection on the wrapper.
        if (!fullscreen(format) || !adapterMatches(adapter)) return null;
        // The whole walk is wrapped so that any RuntimeException or LinkageError becomes a null
        // result.
        try {
            boolean interstitial = "INTERSTITIAL".equals(format);
            Object wrapper = field(adapter, interstitial
                ? "interstitialAd" : "rewardedAd");
            // Each hop checks the exact class before reading its next field, so an unexpected type
            // stops the walk instead of reading an unrelated field that has the same name.
            if (!is(wrapper, interstitial ? "xt3" : "bv3")) return null;
            Object loader = field(wrapper, "a");
            if (!is(loader, interstitial ? "md1" : "es2")) return null;
            Object holder = field(loader, "a");
            if (!is(holder, interstitial ? "fd1" : "xr2")) return null;
            Object binder = field(holder, "f");
            // The binder may be either of two classes; anything else stops the walk.
            if (!is(binder, "bx2") && !is(binder, "ex2")) return null;
            Object data = field(binder, "j");
            // The placement is cleaned first, so a blank placement means "no placement". The P
            // field of the chosen asset is the native ad.
            Object nativeAd = field(select(data, cleanText(placement)), "P");
            if (!is(nativeAd, "gz1")) return null;
            Map<String, String> output = new LinkedHashMap<String, String>();
            put(output, "advertiserDomain", asset(nativeAd, "domain"));
            Object link = field(nativeAd, "e");
            // The destination URL is read only when the e field has the expected link class.
            if (is(link, "jg1")) put(output, "destinationUrl", field(link, "d"));
            Object media = asset(nativeAd, "media");
            // The video URL needs content of class we3 whose a list has exactly one element, then
            // that element's d stream, and finally the stream's a field.
            if (is(media, "po1")) {
                Object content = field(media, "b");
                Object media3 = is(content, "we3")
                    ? onlyElement(field(content, "a")) : null;
                Object stream = is(media3, "nf3")
                    ? field(media3, "d") : null;
                if (is(stream, "p72")) put(output, "videoUrl", field(stream, "a"));
            }
            // An empty map becomes null, so a result always has at least one entry.
            return output.isEmpty() ? null : Collections.unmodifiableMap(output);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Unwraps a w32 root to its P field, then handles either a v32 list or a single pz1 asset. In
     * a list without a placement, any non-pz1 element returns null; with a placement, such
     * elements are skipped. A pz1 whose P is not gz1 always returns null. Exactly one match is
     * required: for example, two pz1 entries and no placement give matches 2 and null.
     */
    private static Object select(final Object root, final String placementId) {
        Object data = is(root, "w32") ? field(root, "P") : root;
        if (is(data, "v32")) {
            Object assets = field(data, "a");
            if (!(assets instanceof List<?>)) return null;
            Object selected = null;
            int matches = 0;
            for (Object asset : (List<?>) assets) {
                if (!is(asset, "pz1")) {
                    if (placementId == null) return null;
                    continue;
                }
                Object nativeAd = field(asset, "P");
                if (!is(nativeAd, "gz1")) return null;
                if (placementId == null || placementId.equals(cleanText(
                        field(nativeAd, "j")))) {
                    matches++;
                    if (matches > 1) return null;
                    selected = asset;
                }
            }
            return matches == 1 ? selected : null;
        }
        // A single asset qualifies only if its native ad has the expected class and, when a
        // placement is given, its cleaned j value equals that placement.
        if (!is(data, "pz1")) return null;
        Object nativeAd = field(data, "P");
        return is(nativeAd, "gz1") && (placementId == null || placementId.equals(
            cleanText(field(nativeAd, "j")))) ? data : null;
    }

    /**
     * Scans the b list for oi entries whose a field equals type and returns that entry's c value.
     * Two matching entries return null, and so does no match.
     */
    private static Object asset(final Object data, final String type) {
        Object assets = field(data, "b");
        if (!(assets instanceof List<?>)) return null;
        Object found = null;
        int matches = 0;
        for (Object asset : (List<?>) assets) {
            if (!is(asset, "oi") || !type.equals(field(asset, "a"))) continue;
            if (++matches > 1) return null;
            found = field(asset, "c");
        }
        return found;
    }

    /**
     * Returns the sole element of a one-element List; any other size, or a non-list, gives null.
     */
    private static Object onlyElement(final Object value) {
        return value instanceof List<?> && ((List<?>) value).size() == 1
            ? ((List<?>) value).get(0) : null;
    }

    private static boolean fullscreen(final String format) {
        return "INTERSTITIAL".equals(format) || "REWARDED".equals(format);
    }

    /**
     * Matches the class name exactly against either constant; a failed version call yields null,
     * which fails the equals check.
     */
    private static boolean adapterMatches(final Object adapter) {
        if (adapter == null) return false;
        String name = adapter.getClass().getName();
        return (ADAPTER.equals(name) || WRAPPED_ADAPTER.equals(name))
            && SDK_VERSION.equals(call(adapter, "getSdkVersion"))
            && ADAPTER_VERSION.equals(call(adapter, "getAdapterVersion"));
    }

    /**
     * Requires exact class-name equality after prepending "yads.", so null values and subclasses
     * never match.
     */
    private static boolean is(final Object value, final String className) {
        return value != null && ("yads." + className).equals(
            value.getClass().getName());
    }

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
     * There is no null check here; a null owner throws NullPointerException, which the catch turns
     * into null.
     */
    private static Object call(final Object owner, final String name) {
        try {
            Method method = owner.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(owner);
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Trims the value; empty text or "null" in any case becomes null, and non-string values become
     * null.
     */
    private static String cleanText(final Object value) {
        if (!(value instanceof String)) return null;
        String text = ((String) value).trim();
        return text.isEmpty() || "null".equalsIgnoreCase(text) ? null : text;
    }

    /**
     * Takes an Object so raw field values can be passed in directly; non-string or blank values
     * add no entry.
     */
    private static void put(final Map<String, String> map, final String key,
            final Object value) {
        String text = cleanText(value);
        if (text != null) map.put(key, text);
    }
}
