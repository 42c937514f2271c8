/*
 * Shared static reflection helpers for ad target collectors: name and format filtering, exact
 * adapter and version matching, field reads and method calls that tolerate null, and result
 * checks. Every reader returns null instead of throwing, so calls can be chained and a break
 * anywhere ends in null. Here nonEmpty works on AdTargetInfo rather than on a map.
 */
package com.melteno.googlead.common.target;

import com.melteno.googlead.common.model.AdTargetInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

public final class AdTargetReflection {
    private AdTargetReflection() {}

    /**
     * Only the exact formats INTERSTITIAL and REWARDED pass. The name must then equal a candidate,
     * ignoring case, and null matches none.
     */
    public static boolean supports(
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

    /**
     * Short-circuit evaluation means the version getters are called only after the class name
     * matches.
     */
    public static boolean matchesAdapter(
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
     * From the runtime class upward, the first class that declares the name wins. Inaccessible
     * fields and linkage errors yield null.
     */
    public static Object field(final Object target, final String name) {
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
     * getMethod limits this to public no-argument methods. Exceptions raised by the call come back
     * as null.
     */
    public static Object call(final Object target, final String name) {
        if (target == null) return null;
        try {
            final Method method = target.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (final Exception | LinkageError ignored) {
            return null;
        }
    }

    public static String text(final Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * Returns the sole element of an Object[] or a Collection. Empty input, several elements or
     * any other input, primitive arrays included, give null.
     */
    public static Object only(final Object value) {
        if (value instanceof Object[]) {
            final Object[] items = (Object[]) value;
            return items.length == 1 ? items[0] : null;
        }
        if (!(value instanceof Collection<?>)) return null;
        final Collection<?> items = (Collection<?>) value;
        return items.size() == 1 ? items.iterator().next() : null;
    }

    public static AdTargetInfo nonEmpty(final AdTargetInfo info) {
        if (info == null) return null;
        // The check runs on the result of normalized(). That object, not the input, is returned
        // when any of the seven fields is set.
        final AdTargetInfo normalized = info.normalized();
        if (normalized.getTargetAppName() == null
                && normalized.getAppStoreId() == null
                && normalized.getTargetBundleId() == null
                && normalized.getAdvertiserName() == null
                && normalized.getAdvertiserDomain() == null
                && normalized.getDestinationUrl() == null
                && normalized.getVideoUrl() == null) {
            return null;
        }
        return normalized;
    }
}
