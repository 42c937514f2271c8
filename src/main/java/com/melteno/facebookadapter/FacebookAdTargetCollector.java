/*
 * Reads a bundle id and video URL from a loaded Facebook interstitial or rewarded ad by following
 * private fields of the mediation adapter with reflection. collect confirms the adapter's exact
 * class and versions, then readMaterial walks a fixed chain of fields and checks the exact class
 * name at each hop. A missing field, wrong type or reflection failure becomes null, so a mismatch
 * anywhere yields null rather than an exception. An empty result also becomes null.
 */
package com.melteno.facebookadapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class FacebookAdTargetCollector {
    /**
     * maxSdkVersion is ignored. Only the format and a case-insensitive name match decide.
     */
    public boolean supports(final String networkName, final String adFormat, final String maxSdkVersion) {
        // The name must equal one of these candidates, ignoring case, and a null name matches none
        // of them.
        return supportsNetwork(
                networkName,
                adFormat,
                "Facebook",
                "Meta",
                "Meta Audience Network",
                "Meta Audience Network (bidding)",
                "Facebook Audience Network"
        );
    }

    public Map<String, String> collect(final Object networkObject, final String format) {
        final String adapterClassName =
                "com.applovin.mediation.adapters.FacebookMediationAdapter";
        if (!matchesAdapter(networkObject, adapterClassName, "6.22.0", "6.22.0.0")) {
            return null;
        }
        return nonEmpty(readMaterial(networkObject, format));
    }

    static Map<String, String> readMaterial(Object adapterObject, String format) {
        final boolean interstitial = "INTERSTITIAL".equals(format);
        if (!interstitial && !"REWARDED".equals(format)) {
            return null;
        }
        // A null at either hop passes through field as null and then fails the isType check below.
        final Object adApi = field(
                field(adapterObject, interstitial ? "mInterstitialAd" : "mRewardedVideoAd"),
                interstitial ? "mInterstitialAdApi" : "mRewardedVideoAdApi");
        if (!isType(adApi, interstitial ? "RE" : "RZ")) {
            return null;
        }
        final Object adApiWrapper = field(adApi, "A02");
        if (!isType(adApiWrapper, interstitial ? "6q" : "6p")) {
            return null;
        }
        final Object response = field(adApiWrapper, "A00");
        if (!isType(response, interstitial ? "gz" : "gw")) {
            return null;
        }
        // The ad slot is held in A02 for interstitial and in A04 for rewarded.
        final String responseAdSlot = interstitial ? "A02" : "A04";
        // only accepts exactly one element in an array or collection, so zero bids or several bids
        // give null.
        final Object bid = only(field(
                field(response, responseAdSlot), "A0L"));
        if (!isType(bid, "Mp")) {
            return null;
        }
        final Object app = field(bid, "A00");
        // Index 2 is targetBundleId and index 6 is videoUrl. The bid's A06 string fills the first,
        // and app's A09 string fills the second only when app has the expected class.
        return material(
                null,
                null,
                text(field(bid, "A06")),
                null,
                null,
                null,
                isType(app, "Mr") ? text(field(app, "A09")) : null);
    }

    /**
     * The runtime class name must match exactly, so subclasses do not pass and null never does.
     */
    private static boolean isType(final Object value, final String simpleName) {
        return value != null
                && ("com.facebook.ads.redexgen.X." + simpleName).equals(value.getClass().getName());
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
     * Searches the runtime class first, then each superclass, so a subclass field hides a
     * same-named one above it. Refused access and linkage errors give null.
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
     * Only public no-argument methods, inherited ones included, are found. Exceptions thrown by
     * the method itself also give null.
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

    private static String text(final Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * Primitive arrays are not Object[] and yield null.
     */
    private static Object only(final Object value) {
        if (value instanceof Object[]) {
            final Object[] items = (Object[]) value;
            return items.length == 1 ? items[0] : null;
        }
        if (!(value instanceof Collection<?>)) return null;
        final Collection<?> items = (Collection<?>) value;
        return items.size() == 1 ? items.iterator().next() : null;
    }

    /**
     * Values map to keys by position and need at least seven entries, or an
     * ArrayIndexOutOfBoundsException follows. Null entries are left out and the rest keep key
     * order.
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
