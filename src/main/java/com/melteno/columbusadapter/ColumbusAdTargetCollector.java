/*
 * Reads bundle, destination, video and advertiser details from a live Columbus mediation adapter
 * by reflection, for interstitial and rewarded ads. collect checks the format and the adapter's
 * exact class and versions, then picks one ad record from the adapter's per-format map. From that
 * record it follows a different chain of fields for each format and record type, and put keeps
 * only non-blank strings. A runtime or linkage error during the walk returns null.
 */
package com.melteno.columbusadapter;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Columbus SDK 3.3.8.0 target collector.
 */
public final class ColumbusAdTargetCollector {
    private static final String ADAPTER =
            "com.zeus.gmc.sdk.mobileads.columbus.mediationadapter.ColumbusMaxMediationAdapter";
    private static final String LOCAL =
            "com.zeus.gmc.sdk.mobileads.columbus.internal.c222o2o2c2o.coi222o222";
    private static final String VAST =
            "com.zeus.gmc.sdk.mobileads.columbus.internal.c22o22co22i.c2oicci2";

    public boolean supports(String networkName, String adFormat, String maxSdkVersion) {
        return validFormat(adFormat)
                && ("Columbus".equalsIgnoreCase(networkName)
                || "Xiaomi".equalsIgnoreCase(networkName));
    }

    public Map<String, String> collect(Object adapter, String adFormat) {
        // Without a key, a record is chosen only when the map holds exactly one entry.
        return collect(adapter, adFormat, null, null);
    }

    @SuppressWarnings("unchecked")
    public Map<String, String> collect(Object adapter, String adFormat, String creativeId,
                                       String adKey) {
        // The conditions short-circuit, so call runs only on a non-null adapter whose class name
        // matches exactly.
        if (!validFormat(adFormat) || adapter == null
                || !ADAPTER.equals(adapter.getClass().getName())
                || !"3.3.8.0".equals(call(adapter, "getSdkVersion"))
                || !"13.0.1.2".equals(call(adapter, "getAdapterVersion"))) {
            return null;
        }
        try {
            // mIsAds holds interstitial records and mRvAds holds rewarded ones. Anything other
            // than a Map ends the read.
            Object ads = field(adapter, "INTERSTITIAL".equals(adFormat) ? "mIsAds" : "mRvAds");
            if (!(ads instanceof Map)) {
                return null;
            }
            Object record = null;
            // The map is read while holding its own monitor.
            synchronized (ads) {
                Map<String, Object> adsMap = (Map<String, Object>) ads;
                String key = text(adKey);
                // A given key is looked up directly, so a missing key gives null even when the map
                // holds a single record.
                if (key != null) {
                    record = adsMap.get(key);
                } else if (adsMap.size() == 1) {
                    record = adsMap.values().iterator().next();
                }
            }
            if (record == null) {
                return null;
            }

            Object local = null;
            Object content = null;
            // Local ads expose a custom action URL; other ads only a landing page URL.
            boolean customAction = true;
            // For rewarded records, field c2oc2o is preferred. When it is null, cco22 is used and
            // the landing page URL is read instead.
            if ("REWARDED".equals(adFormat)) {
                content = field(record, "coi222o222");
                local = field(content, "c2oc2o");
                if (local == null) {
                    customAction = false;
                    local = field(content, "cco22");
                }
            } else {
                Object wrapper = field(record, "cicic");
                // Only an interstitial wrapper of exactly the LOCAL class yields both local
                // details and content.
                if (isClass(wrapper, LOCAL)) {
                    Object localWrapper = field(wrapper, "c2oc2o");
                    local = field(localWrapper, "coi222o222");
                    content = field(localWrapper, "coiio2");
                } else {
                    customAction = false;
                    local = field(record, "ciii2coi2");
                    // The ciii2coi2 details come from the record itself. Content exists only for a
                    // wrapper of the VAST class, and otherwise the video and advertiser entries
                    // stay absent.
                    if (isClass(wrapper, VAST)) {
                        content = field(wrapper, "cco22");
                    }
                }
            }

            // source is null whenever content is null, and field passes that null along.
            Object source = field(content, "cioccoiococ");
            Map<String, String> material = new LinkedHashMap<>();
            // Entries are added in this order. Values that are not strings or are blank are
            // skipped.
            put(material, "targetBundleId", field(local, "mDownloadPackageName"));
            put(material, "destinationUrl", field(local,
                    customAction ? "mCustomActionUrl" : "mLandingPageUrl"));
            put(material, "videoUrl", field(source, "cicic"));
            put(material, "advertiserName", field(source, "cco22"));
            return material.isEmpty() ? null : Collections.unmodifiableMap(material);
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static boolean validFormat(String adFormat) {
        return "INTERSTITIAL".equals(adFormat) || "REWARDED".equals(adFormat);
    }

    private static boolean isClass(Object value, String name) {
        return value != null && name.equals(value.getClass().getName());
    }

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
                } catch (NoSuchFieldException e) {
                    type = type.getSuperclass();
                }
            }
        } catch (Exception | LinkageError ignored) {
        }
        return null;
    }

    /**
     * There is no null guard here, but a null value raises a NullPointerException that is caught,
     * giving null.
     */
    private static Object call(Object value, String name) {
        try {
            return value.getClass().getMethod(name).invoke(value);
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Trims the value and treats empty text or "null" in any case as absent. Example: "  pkg "
     * gives "pkg".
     */
    private static String text(Object value) {
        if (!(value instanceof String)) {
            return null;
        }
        String text = ((String) value).trim();
        return text.isEmpty() || "null".equalsIgnoreCase(text) ? null : text;
    }

    private static void put(Map<String, String> material, String key, Object value) {
        String text = text(value);
        if (text != null) {
            material.put(key, text);
        }
    }

}
