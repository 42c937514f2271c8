/*
 * Pulls creative details for a shown interstitial or rewarded ad out of an ad SDK's private state
 * by reflection, returning them as a small read-only map. collect first checks the adapter's exact
 * class name and both version strings, then reads the unit id from the adapter, looks up that
 * unit's entry in a static SDK map and takes its controller. It then scans a static registry of ad
 * activities and accepts a response only when exactly one live activity passes every identity
 * check in boundResponse. Reflective failures become null rather than exceptions, so each step can
 * short-circuit to null.
 */
package com.melteno.zmaticooadapter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ZMaticooAdTargetCollector {
    private static final String SDK = "com.zmaticoo.sdk.";

    /**
     * Only the slot type and source name are checked; the source matches a listed name ignoring
     * case, so "MATICOO" passes.
     */
    public boolean supports(String source, String slotType, String maxSdkVersion) {
        return supportsNetwork(source, slotType, "zMaticoo", "Maticoo");
    }

    public Map<String, String> collect(Object adapter, String slotType) {
        if (!matchesAdapter(adapter, "com.maticoo.sdk.MaticooMediationAdapter", "2.0.5.0", "2.0.5.0")) return null;
        // Any slot type other than these two exact upper-case strings yields null; the flag also
        // picks which adapter field, SDK map and loader field are read below.
        boolean rewarded = "REWARDED".equals(slotType);
        if (!rewarded && !"INTERSTITIAL".equals(slotType)) return null;
        String unitId = text(field(adapter, rewarded ? "rewardUnitId" : "unitId"));
        if (unitId == null || unitId.isEmpty()) return null;
        ClassLoader loader = adapter.getClass().getClassLoader();
        Object containerValue = staticField(loader, SDK + "base.common.MaticooSDKManager",
            rewarded ? "rewardVideoVideoHandlerMap" : "interstitialVideoVideoHandlerMap");
        if (!(containerValue instanceof Map<?, ?>)) return null;
        Map<?, ?> container = (Map<?, ?>) containerValue;
        Object loaderValue;
        String field;
        // Reads under the map's monitor, so the lookup is serialized with any other code that
        // locks the same map object.
        synchronized (container) {
            loaderValue = container.get(unitId);
            field = rewarded ? "a" : "controller";
        }
        Object controller = field(loaderValue, field);
        if (controller == null) return null;
        Object registryValue = staticField(loader, SDK + "flow.components.AdActivityRegistry", "a");
        if (!(registryValue instanceof Map<?, ?>)) return null;
        Map<?, ?> registry = (Map<?, ?>) registryValue;
        // Exactly one live ad activity must be bound to the controller's response.
        Object target = null;
        // If two activities both yield a response the result is ambiguous and null is returned;
        // zero matches leave target null, which fails the class-name check after the loop.
        for (Map.Entry<?, ?> entry : registry.entrySet()) {
            Object activity = entry.getValue();
            if (!named(activity, SDK + "flow.components.AdActivity")) continue;
            // Skips the activity unless both calls return exactly Boolean.FALSE, so a failed call
            // (null) also skips it, and its own field must equal the registry key.
            if (!Boolean.FALSE.equals(call(activity, "isFinishing")) || !Boolean.FALSE.equals(call(activity, "isDestroyed"))
                    || !entry.getKey().equals(field(activity, "a"))) continue;
            Object playback = field(activity, "c");
            if (!named(playback, SDK + "flow.components.TemplatePlayComponent")) continue;
            Object video = field(playback, "b");
            if (!named(video, SDK + "flow.components.video.p")) continue;
            Object playState = field(video, "b");
            Object extras = field(playState, "a");
            if (!(extras instanceof Map<?, ?>)) continue;
            Object result = boundResponse(controller, activity, entry.getKey(), playState, (Map<?, ?>) extras, field(video, "c"));
            if (result == null) continue;
            if (target != null) return null;
            target = result;
        }
        if (!named(target, "com.zmaticoo.sdk.base.network.AdResponse")) return null;
        String bundle = text(call(target, "getBundle"));
        // A bundle id needs at least two dot-separated segments that each start with a letter:
        // com.example.app passes, while app or 1x.y is dropped to null.
        if (bundle != null && !bundle.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")) bundle = null;
        String url = text(call(target, "getFinalUrl"));
        // Falls back to the landing page URL when the final URL is missing or blank.
        if (url == null || url.trim().isEmpty()) url = text(call(target, "getLandingPageUrl"));
        // Returns null rather than an empty map when none of bundle, url and media file is a
        // string.
        return nonEmpty(material(null, null, bundle, null, null, url, text(call(target, "getMediaFile"))));
    }

    /**
     * Accepts only when references line up by identity: the play state's container points back to
     * this controller and this play state, the extras name this activity and the registry key as
     * broadcast id, and the response is the very object stored under show_ad. Any mismatch or null
     * returns null.
     */
    static Object boundResponse(Object controller, Object activity, Object broadcast, Object playState,
                                Map<?, ?> extras, Object responseValue) {
        Object container = field(playState, "c");
        if (controller == null || field(container, "f") != controller || field(container, "b") != playState
                || extras.get("activity") != activity || !broadcast.equals(extras.get("broadcast_id"))
                || responseValue == null || responseValue != extras.get("show_ad")) return null;
        return responseValue;
    }

    private static boolean named(Object value, String name) {
        // Compares the exact runtime class name, so subclasses do not match.
        return value != null && name.equals(value.getClass().getName());
    }

    private static Object staticField(ClassLoader loader, String owner, String name) {
        try {
            // Loads the class without initializing it, through the adapter's class loader so SDK
            // classes resolve where the adapter's do.
            Field field = Class.forName(owner, false, loader).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (Exception | LinkageError failure) {
            return null;
        }
    }
    private static boolean supportsNetwork(String source, String slotType, String... sources) {
        if (!"INTERSTITIAL".equals(slotType) && !"REWARDED".equals(slotType)) return false;
        for (String known : sources) if (known.equalsIgnoreCase(source)) return true;
        return false;
    }

    private static boolean matchesAdapter(Object adapter, String className, String sdkVersion, String adapterVersion) {
        return adapter != null && className.equals(adapter.getClass().getName())
            && sdkVersion.equals(call(adapter, "getSdkVersion"))
            && adapterVersion.equals(call(adapter, "getAdapterVersion"));
    }

    private static Object field(Object value, String name) {
        if (value == null) return null;
        try {
            Class<?> type = value.getClass();
            // Walks up the superclass chain so inherited private fields are found; the nearest
            // class declaring the name wins.
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(value);
                } catch (NoSuchFieldException ignored) {
                    type = type.getSuperclass();
                }
            }
        } catch (Exception | LinkageError failure) {
        }
        return null;
    }

    private static Object call(Object value, String name) {
        if (value == null) return null;
        try {
            // getMethod finds only public no-argument methods, including inherited ones.
            Method method = value.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(value);
        } catch (Exception | LinkageError failure) {
        }
        return null;
    }

    private static String text(Object value) { return value instanceof String ? (String) value : null; }

    private static Map<String, String> material(String name, String appStoreId, String bundle, String advertiser,
        String domain, String destination, String videoUrl) {
        String[] keys = {
            "targetAppName", "appStoreId", "targetBundleId",
            "advertiserName", "advertiserDomain",
            "destinationUrl", "videoUrl"
        };
        // Values line up with keys by index; the LinkedHashMap keeps this key order, and null
        // values are left out.
        String[] values = {name, appStoreId, bundle, advertiser, domain, destination, videoUrl};
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (int i = 0; i < keys.length; i++) {
            if (values[i] != null) result.put(keys[i], values[i]);
        }
        return Collections.unmodifiableMap(result);
    }

    private static Map<String, String> nonEmpty(Map<String, String> target) {
        return target == null || target.isEmpty() ? null : target;
    }
}
