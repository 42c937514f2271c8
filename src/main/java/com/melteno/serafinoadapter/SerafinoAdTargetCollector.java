/*
 * Pulls ad target details out of a loaded interstitial or rewarded ad from one specific
 * third-party adapter by reading its private fields through reflection. supports checks the
 * network name and ad type. collect checks the format again, then confirms the adapter's exact
 * class name and both version strings before reading anything, because the field path depends on
 * that exact layout. Any missing field, wrong type or reflection failure gives null, and a result
 * with no entries is also returned as null.
 */
package com.melteno.serafinoadapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class SerafinoAdTargetCollector {

    /**
     * maxSdkVersion is not consulted; only the ad type and a case-insensitive name match decide,
     * so "serafino" with "REWARDED" returns true.
     */
    public boolean supports(String adNet, String adType, String maxSdkVersion) {
        return supportsNetwork(adNet, adType, "Serafino", "ODC", "AdSurge");
    }

    public Map<String, String> collect(Object adapter, String adFormat) {
        if (!("INTERSTITIAL".equals(adFormat) || "REWARDED".equals(adFormat))) {
            return null;
        }
        // Both version strings must equal "1.7.1" exactly; any other version returns null before a
        // field is read.
        if (!matchesAdapter(adapter, "com.odc.adapter.ODCAdapter", "1.7.1", "1.7.1")) {
            return null;
        }
        return nonEmpty(readMaterial(adapter, adFormat));
    }

    static Map<String, String> readMaterial(Object adapter, String adFormat) {
        // A null holder here makes every later read null as well.
        Object surgeInstance = field(adapter, "INTERSTITIAL".equals(adFormat) ? "mAdSurgeInterstitialAd" : "mAdSurgeRewardedAd");
        // field() returns null for a null source, so a break anywhere in this chain falls through
        // to null without throwing.
        Object rawAd = field(field(surgeInstance, "a"), "e");
        // Only the destinationUrl and videoUrl slots can be filled; the five null arguments are
        // left out of the map.
        return material(
                null,
                null,
                null,
                null,
                null,
                text(field(rawAd, "y")),
                text(field(rawAd, "n")));
    }

    private static boolean supportsNetwork(String adNet, String adType, String... acceptedNetworks) {
        if (!("INTERSTITIAL".equals(adType) || "REWARDED".equals(adType))) {
            return false;
        }
        for (String acceptedNetwork : acceptedNetworks) {
            if (acceptedNetwork.equalsIgnoreCase(adNet)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesAdapter(Object adapter, String classFqcn, String sdkVersion, String adapterVersion) {
        return adapter != null
                && classFqcn.equals(adapter.getClass().getName())
                && sdkVersion.equals(call(adapter, "getSdkVersion"))
                && adapterVersion.equals(call(adapter, "getAdapterVersion"));
    }

    /**
     * Checks the object's class and then each superclass for a declared field, so private
     * inherited fields are found; returns null if no class declares it.
     */
    private static Object field(Object source, String fieldName) {
        try {
            if (source == null) {
                return null;
            }
            Class<?> current = source.getClass();
            while (current != null) {
                try {
                    Field field = current.getDeclaredField(fieldName);
                    field.setAccessible(true);
                    return field.get(source);
                } catch (NoSuchFieldException missing) {
                    // The loop ends once Object's superclass, which is null, is reached.
                    current = current.getSuperclass();
                }
            }
            return null;
        } catch (Exception ignored) {
            return null;
        } catch (LinkageError ignored) {
            return null;
        }
    }

    /**
     * getMethod only finds public no-argument methods, including inherited ones.
     */
    private static Object call(Object target, String methodName) {
        try {
            if (target == null) {
                return null;
            }
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Exception ignored) {
            return null;
        } catch (LinkageError ignored) {
            return null;
        }
    }

    private static String text(Object value) {
        return value instanceof String ? (String) value : null;
    }

    /**
     * keys and values are matched by index, so the two arrays must keep the same order and length.
     */
    private static Map<String, String> material(
            String appName,
            String storeId,
            String bundleId,
            String advertiserName,
            String domain,
            String clickUrl,
            String videoUrl) {
        String[] keys = {
                "targetAppName",
                "appStoreId",
                "targetBundleId",
                "advertiserName",
                "advertiserDomain",
                "destinationUrl",
                "videoUrl"
        };
        String[] values = {appName, storeId, bundleId, advertiserName, domain, clickUrl, videoUrl};
        Map<String, String> material = new LinkedHashMap<String, String>();
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) {
                material.put(keys[i], values[i]);
            }
        }
        // LinkedHashMap keeps the key order above, and the wrapper stops callers from changing the
        // result.
        return Collections.unmodifiableMap(material);
    }

    private static Map<String, String> nonEmpty(Map<String, String> material) {
        return material == null || material.isEmpty() ? null : material;
    }
}
