/*
 * Reads creative data from one exact Vungle adapter class and version pair through reflection. It
 * walks from the interstitial or rewarded wrapper through the loaded state to a list of ad
 * entries, then picks exactly one advertisement: the only entry, or the single entry whose id
 * equals the placement. From that advertisement it reads the CTA and main video URLs out of two
 * replacement maps. Any ambiguity, such as several candidates or conflicting values, gives null
 * rather than a guess. Output values are trimmed, and blank or "null" text is dropped.
 */
package com.melteno.vungleadapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class VungleAdTargetCollector {
    /**
     * collect requires this exact class name and both version strings; otherwise it returns null.
     */
    private static final String ADAPTER =
        "com.applovin.mediation.adapters.VungleMediationAdapter";
    private static final String SDK_VERSION = "7.7.4";
    private static final String ADAPTER_VERSION = "7.7.4.0";

    /**
     * Both network labels are accepted in any case. maxSdkVersion is not consulted here.
     */
    public boolean supports(String network, String format, String maxSdkVersion) {
        return formatSupported(format)
            && ("Vungle".equalsIgnoreCase(network)
                || "Liftoff Monetize".equalsIgnoreCase(network));
    }

    /**
     * Compares the exact class name, so a subclass fails. A version getter that cannot be called
     * yields null, which counts as no match.
     */
    private static boolean matches(Object adapter) {
        return adapter != null && ADAPTER.equals(adapter.getClass().getName())
            && SDK_VERSION.equals(call(adapter, "getSdkVersion"))
            && ADAPTER_VERSION.equals(call(adapter, "getAdapterVersion"));
    }

    /**
     * Without a placement, this succeeds only when exactly one ad entry is present.
     */
    public Map<String, String> collect(Object adapter, String format) {
        return collect(adapter, format, null);
    }

    public Map<String, String> collect(Object adapter, String format, String placement) {
        if (!formatSupported(format) || !matches(adapter)) return null;
        Object wrapper = field(adapter, "INTERSTITIAL".equals(format)
            ? "interstitialAd" : "rewardedAd");
        Object load = field(wrapper, "e");
        // Continues only if isInitialized returns Boolean.TRUE. A false or null result, or a
        // failed call, returns null here.
        if (!Boolean.TRUE.equals(call(load, "isInitialized"))) return null;
        Object state = call(load, "getValue");
        // field accepts a null owner, so a missing intermediate object leaves metadata null and
        // the List check below returns null.
        Object metadata = field(field(state, "c"), "a");
        if (!(metadata instanceof List<?>)) return null;
        List<?> list = (List<?>) metadata;
        // text trims the placement and treats blank or "null" text as absent, so a placement of "
        // " behaves like no placement.
        String requestedId = text(placement);
        Object advertisement = null;
        if (requestedId == null) {
            // Without an id the list must hold exactly one entry; an empty list or several entries
            // return null.
            if (list.size() != 1) return null;
            advertisement = field(list.get(0), "b");
        } else {
            // Each entry's b object is matched on its v value. A second match returns null. If
            // nothing matches, advertisement stays null, and that leads to an empty map and a null
            // result.
            for (Object item : list) {
                Object candidate = field(item, "b");
                if (!requestedId.equals(text(field(candidate, "v")))) continue;
                if (advertisement != null) return null;
                advertisement = candidate;
            }
        }
        Object material = field(advertisement, "u");
        // The bundle id slot is always null here, so only destinationUrl and videoUrl can be
        // filled.
        return material(null,
            replacement(material, "CTA_BUTTON_URL"),
            replacement(material, "MAIN_VIDEO"));
    }

    /**
     * Looks up key twice: as a string in map a, and in map b as an object whose a field holds the
     * string. If both values exist and differ, it returns null; otherwise it returns whichever
     * exists. For example, a giving X with b empty returns X, and a giving X with b giving Y
     * returns null.
     */
    private static String replacement(Object material, String key) {
        Object local = field(material, "a");
        Object global = field(material, "b");
        String left = local instanceof Map<?, ?> ? text(((Map<?, ?>) local).get(key)) : null;
        Object override = global instanceof Map<?, ?>
            ? ((Map<?, ?>) global).get(key) : null;
        String right = text(field(override, "a"));
        if (left != null && right != null && !left.equals(right)) return null;
        return left != null ? left : right;
    }

    private static boolean formatSupported(String format) {
        return "INTERSTITIAL".equals(format) || "REWARDED".equals(format);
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

    private static Object call(final Object owner, final String name) {
        if (owner == null) return null;
        try {
            Method method = owner.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(owner);
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Trims the value and maps empty text or "null" in any case to null. For example, "  v  "
     * becomes "v", and " NULL " becomes null.
     */
    private static String text(final Object value) {
        if (!(value instanceof String)) return null;
        String trimmed = ((String) value).trim();
        return trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed) ? null : trimmed;
    }

    private static Map<String, String> material(final String bundleId,
            final String destinationUrl, final String videoUrl) {
        Map<String, String> output = new LinkedHashMap<String, String>();
        put(output, "targetBundleId", bundleId);
        put(output, "destinationUrl", destinationUrl);
        put(output, "videoUrl", videoUrl);
        // Returns null rather than an empty map when no value survived cleaning.
        return output.isEmpty() ? null : Collections.unmodifiableMap(output);
    }

    /**
     * Applies text again before storing, so blank values are never added as entries.
     */
    private static void put(final Map<String, String> output, final String key,
            final String value) {
        String text = text(value);
        if (text != null) output.put(key, text);
    }
}
