/*
 * Reads the target app name, bundle id, click URL and encoded video URL of one loaded campaign,
 * chosen by a caller-supplied creative id, from an interstitial or rewarded ad held by the
 * Mintegral mediation adapter. collect checks the format, the exact adapter class and versions,
 * and an SDK setting read by legacyEnabled, in that order. readMaterial then walks the handler's
 * private fields to a campaign collection, and select picks one entry from it. The two-argument
 * collect always returns null, so material is produced only when a creative id is given.
 */
package com.melteno.mintegraladapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * App-local Mintegral reader for an already-loaded full-screen ad.
 *
 * <p>It selects the campaign by its exact positive creative identifier and optional request
 * identifier; multiple candidates with the same identifier are ambiguous and therefore omitted. A
 * missing or changed reflection contract returns no material.
 */
public final class MintegralAdTargetCollector {
    public boolean supports(final String originNetworkName, final String formatLabel,
            final String maxSdkVersion) {
        return supportsNetwork(originNetworkName, formatLabel, "Mintegral");
    }

    public Map<String, String> collect(final Object adapter, final String formatLabel) {
        return null;
    }

    public Map<String, String> collect(final Object adapter, final String formatLabel,
            final String currentCreativeId) {
        if (!"INTERSTITIAL".equals(formatLabel)
                && !"REWARDED".equals(formatLabel)) return null;

        if (!matchesAdapter(adapter, "com.applovin.mediation.adapters.MintegralMediationAdapter",
                "MAL_17.1.61", "17.1.61.0")) {
            return null;
        }

        // Only read material when the SDK setting's d() reports Boolean.FALSE.
        if (!legacyEnabled(adapter)) return null;

        return nonEmpty(readMaterial(adapter, formatLabel, currentCreativeId));
    }

    static Map<String, String> readMaterial(final Object adapter, final String formatLabel,
            final String currentCreativeId) {
        final boolean isInterstitial = "INTERSTITIAL".equals(formatLabel);
        final Object immediateManager = field(adapter, isInterstitial ? "mbInterstitialVideoHandler" : "mbRewardVideoHandler");
        final Object bidManager = field(adapter, isInterstitial ? "mbBidInterstitialVideoHandler" : "mbBidRewardVideoHandler");
        // Having both the direct and the bidding handler set is treated as ambiguous and yields
        // null. When both are null, the chain below yields only nulls and the map is empty.
        if (immediateManager != null && bidManager != null) return null;
        // The strategy field depends on which handler is present: legacyVideoAdStrategy for the
        // direct one, legacyBidVideoAdStrategy for the bidding one. Either is then read through
        // its controller field.
        final Object strategy = field(immediateManager != null ? field(immediateManager, "legacyVideoAdStrategy")
                : field(bidManager, "legacyBidVideoAdStrategy"), "controller");
        final Object controller = field(strategy, "b");
        final Object campaigns = field(controller, "z");
        // The z value is used when it is a Collection with at least one entry. An empty or
        // non-collection z falls back to X, which select still requires to be a Collection.
        final Object selectionSource = campaigns instanceof Collection && !((Collection<?>) campaigns).isEmpty()
                ? campaigns : field(controller, "X");
        // The controller's H value, when it is a String, becomes the request id that select checks
        // against.
        final Object current = select(selectionSource, currentCreativeId, text(field(controller, "H")));
        return material(
                text(call(current, "getAppName")),
                null,
                text(call(current, "getPackageName")),
                null,
                null,
                text(call(current, "getClickURL")),
                text(call(current, "getVideoUrlEncode")));
    }

    /**
     * Picks the single campaign whose creative id equals {@code creativeId}; returns null when the
     * id is not a positive number, the match is ambiguous, or the request id does not match.
     */
    static Object select(final Object campaignSource, final String creativeId, final String requestId) {
        // The pattern accepts only a positive decimal with no sign or leading zeros: "42" passes,
        // while "042", "0" and "-42" return null at once.
        if (creativeId == null || !creativeId.matches("[1-9][0-9]*")
                || !(campaignSource instanceof Collection<?>)) return null;
        Object result = null;
        for (Object campaign : (Collection<?>) campaignSource) {
            final Object candidateId = call(campaign, "getCreativeId");
            // The candidate id is compared through its long value printed as a string, so an
            // Integer or Long 42 matches "42"; a candidate id that is not a Number never matches.
            if (candidateId instanceof Number && creativeId.equals(String.valueOf(((Number) candidateId).longValue()))) {
                // A second match returns null immediately instead of picking either campaign.
                if (result != null) return null;
                result = campaign;
            }
        }
        // Reject a match whose request id differs from the expected one.
        if (requestId != null && !requestId.isEmpty() && !requestId.equals(call(result, "getRequestId"))) return null;
        return result;
    }

    /**
     * Returns true only when d() on the setting returns Boolean.FALSE. TRUE, null, a missing class
     * or method, or any exception all give false.
     */
    private static boolean legacyEnabled(final Object adapter) {
        try {
            final ClassLoader loader = adapter.getClass().getClassLoader();
            // The class is looked up through the adapter's own class loader without initializing
            // it, and its static c() is invoked with a null receiver.
            final Class<?> settingManager = Class.forName("com.mbridge.msdk.config.manager.a", false, loader);
            final Object setting = settingManager.getMethod("c").invoke(null);
            return Boolean.FALSE.equals(call(setting, "d"));
        } catch (final Exception | LinkageError e) {
            return false;
        }
    }

    private static boolean supportsNetwork(final String originNetworkName, final String formatLabel,
            final String... ids) {
        if (!"INTERSTITIAL".equals(formatLabel)
                && !"REWARDED".equals(formatLabel)) return false;
        for (final String id : ids) if (id.equalsIgnoreCase(originNetworkName)) return true;
        return false;
    }

    private static boolean matchesAdapter(final Object target, final String expectedClass,
            final String expectedSdkVersion, final String expectedAdapterVersion) {
        if (target == null || !expectedClass.equals(target.getClass().getName())) return false;
        return expectedSdkVersion.equals(call(target, "getSdkVersion"))
                && expectedAdapterVersion.equals(call(target, "getAdapterVersion"));
    }

    private static Object field(final Object target, final String name) {
        if (target == null) return null;
        try {
            // The search starts at the runtime class and moves to each superclass, so private
            // fields declared on a parent class are found too.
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

    private static String text(final Object value) {
        return value instanceof String ? (String) value : null;
    }

    private static Map<String, String> material(final String... values) {
        // Argument positions map to these keys in order. Callers must pass all seven values, since
        // a shorter array throws an ArrayIndexOutOfBoundsException that is not caught here.
        final String[] keys = {"targetAppName", "appStoreId", "targetBundleId", "advertiserName",
                "advertiserDomain", "destinationUrl", "videoUrl"};
        final Map<String, String> out = new LinkedHashMap<String, String>();
        for (int i = 0; i < keys.length; i++) if (values[i] != null) out.put(keys[i], values[i]);
        return Collections.unmodifiableMap(out);
    }

    private static Map<String, String> nonEmpty(final Map<String, String> value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
