/*
 * Reads the creative behind a loaded Unity Ads interstitial or rewarded ad that the AppLovin
 * mediation adapter won, by reaching into Unity's internals through reflection. collect checks the
 * pinned adapter class and versions, fetches the AdRepository service from Unity's service
 * registry, and passes its loadedAds map to readMaterial. readMaterial finds the single loaded ad
 * whose opportunity id equals the adapter's biddingAdId, follows its player's bridge to the
 * ad-context function, and confirms that function is bound to that same ad. decodeMaterial then
 * Base64-decodes the ad data as JSON and picks out the app name, store id, bundle id, click URL
 * and one video URL. Any missing piece or thrown error yields null.
 */
package com.melteno.unityadsadapter;

import android.util.Base64;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class UnityadsAdTargetCollector {
    /**
     * Key of the exposed bridge function whose captured ad object and ad data are read in
     * readMaterial.
     */
    private static final String AD_CONTEXT =
            "com.unity3d.services.ads.api.AdViewer.getAdContext";

    /**
     * Matches "Unity" or "Unity Ads" case-insensitively for interstitial and rewarded only;
     * maxSdkVersion is ignored.
     */
    public boolean supports(String adNetwork, String format, String maxSdkVersion) {
        return supportsNetwork(adNetwork, format, "Unity", "Unity Ads");
    }

    /**
     * The class and versions must match exactly, since the registry, repository and field names
     * used below are tied to that SDK build.
     */
    public Map<String, String> collect(Object adapter, String format) {
        if (!matchesAdapter(adapter,
                "com.applovin.mediation.adapters.UnityAdsMediationAdapter",
                "4.18.0", "4.18.0.0")) {
            return null;
        }
        if (!"INTERSTITIAL".equals(format) && !"REWARDED".equals(format)) {
            return null;
        }
        try {
            ClassLoader loader = adapter.getClass().getClassLoader();
            // Classes are resolved through the adapter's own class loader without initialising
            // them, so the lookup uses the SDK copy the adapter was loaded with.
            Object serviceProvider = Class.forName(
                    "com.unity3d.services.core.di.ServiceProvider", false, loader)
                    .getField("INSTANCE").get(null);
            Object registry = call(serviceProvider, "getRegistry");
            Class<?> repository = Class.forName(
                    "com.unity3d.ads.core.data.repository.AdRepository", false, loader);
            Class<?> kclass = Class.forName("kotlin.reflect.KClass", false, loader);
            // The registry looks services up by Kotlin class, so the Java class of AdRepository is
            // converted to a KClass first.
            Object kotlinClass = Class.forName("kotlin.jvm.JvmClassMappingKt", false, loader)
                    .getMethod("getKotlinClass", Class.class)
                    .invoke(null, repository);
            Method getService = registry.getClass().getMethod(
                    "getService", String.class, kclass);
            Object service = getService.invoke(registry, new Object[]{"", kotlinClass});
            // If loadedAds is not a Map, for example because the service lookup returned something
            // else, the result is null.
            Object loadedAds = field(service, "loadedAds");
            return loadedAds instanceof Map ? readMaterial(adapter, format, (Map<?, ?>) loadedAds) : null;
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Package-private and takes the map directly, so it can be called without the registry lookup;
     * it repeats the format check for that reason.
     */
    static Map<String, String> readMaterial(Object adapter, String format, Map<?, ?> loadedAds) {
        if (!"INTERSTITIAL".equals(format) && !"REWARDED".equals(format)) {
            return null;
        }
        String biddingAdId = text(field(adapter, "biddingAdId"));
        if (biddingAdId == null || loadedAds == null) {
            return null;
        }

        // Exactly one loaded ad must match the bidding id; a second match returns null instead of
        // guessing which one was shown.
        Object owner = null;
        for (Object candidate : loadedAds.values()) {
            if (biddingAdId.equals(opportunityId(field(candidate, "opportunityId")))) {
                if (owner != null) {
                    return null;
                }
                owner = candidate;
            }
        }
        if (owner == null) {
            return null;
        }

        // The wrapped web-view player's bridge is preferred when present, otherwise the player's
        // own bridge is used.
        Object player = field(owner, "adPlayer");
        Object sourcePlayer = field(player, "webViewAdPlayer");
        Object exposedFunctions = field(field(sourcePlayer != null ? sourcePlayer : player, "bridge"),
                "exposedFunctions");
        if (!(exposedFunctions instanceof Map)) {
            return null;
        }
        Object adContext = ((Map<?, ?>) exposedFunctions).get(AD_CONTEXT);
        // Identity comparison: the ad-context function must hold this exact ad object, so material
        // from another ad is never returned.
        if (field(adContext, "$adObject") != owner) {
            return null;
        }
        String adData = text(field(adContext, "$adDataObject"));
        return adData == null || adData.isEmpty()
                ? null
                : decodeMaterial(adData, text(field(owner, "placementId")), biddingAdId);
    }

    /**
     * The decoded JSON must have placementsV2[placementId].mediaId as a one-element array holding
     * a string; that id selects the entry under "media". Zero or several media ids give null.
     */
    private static Map<String, String> decodeMaterial(String adData, String placementId, String adId) {
        try {
            JSONObject root = new JSONObject(
                    new String(Base64.decode(adData, Base64.DEFAULT), StandardCharsets.UTF_8));
            JSONObject placements = root.optJSONObject("placementsV2");
            if (placements == null || placementId == null) {
                return null;
            }
            JSONObject placement = placements.optJSONObject(placementId);
            JSONArray mediaIds = placement == null ? null : placement.optJSONArray("mediaId");
            if (mediaIds == null || mediaIds.length() != 1 || !(mediaIds.opt(0) instanceof String)) {
                return null;
            }

            JSONObject mediaMap = root.optJSONObject("media");
            JSONObject media = mediaMap == null ? null : mediaMap.optJSONObject((String) mediaIds.opt(0));
            if (media == null) {
                return null;
            }

            String content = text(media.opt("content"));
            // The "content" field is itself a JSON string; when it is absent an empty object
            // stands in, so only the bundle id can still be found.
            JSONObject creative = content == null ? new JSONObject() : new JSONObject(content);
            Map<String, String> material = new LinkedHashMap<>();
            put(material, "targetAppName", creative.opt("gameName"));
            put(material, "appStoreId", creative.opt("appStoreId"));
            put(material, "targetBundleId", media.opt("bundleId"));
            put(material, "destinationUrl", creative.opt("clickUrl"));

            // The order is the priority: the first key with a string value becomes videoUrl, so a
            // streaming trailer wins over a downloadable one.
            String[] videoKeys = {
                    "trailerStreaming",
                    "trailerDownloadable",
                    "trailerPortraitStreaming",
                    "trailerPortraitDownloadable"
            };
            for (String key : videoKeys) {
                String videoUrl = text(creative.opt(key));
                if (videoUrl != null) {
                    material.put("videoUrl", videoUrl);
                    break;
                }
            }
            // The emptiness check comes before the ids are added, so an entry with no creative
            // fields is not returned just because the ids exist.
            if (material.isEmpty()) {
                return null;
            }
            material.put("adId", adId);
            material.put("placementId", placementId);
            return Collections.unmodifiableMap(material);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Only string values are kept; numbers, JSON nulls and missing keys leave the key out.
     */
    private static void put(Map<String, String> material, String key, Object value) {
        if (value instanceof String) {
            material.put(key, (String) value);
        }
    }

    /**
     * The opportunity id is a byte container read through toByteArray: 16 bytes are read as two
     * big-endian longs and formatted as a UUID string, and 36 bytes are taken as an already
     * formatted UUID in UTF-8; any other length gives null.
     */
    private static String opportunityId(Object bytes) {
        Object value = call(bytes, "toByteArray");
        if (!(value instanceof byte[])) {
            return null;
        }
        byte[] source = (byte[]) value;
        if (source.length == 16) {
            ByteBuffer buffer = ByteBuffer.wrap(source);
            return new UUID(buffer.getLong(), buffer.getLong()).toString();
        }
        if (source.length == 36) {
            return new String(source, StandardCharsets.UTF_8);
        }
        return null;
    }

    /**
     * The format must be interstitial or rewarded, and adNetwork must equal one of the names
     * ignoring case; a null adNetwork never matches.
     */
    private static boolean supportsNetwork(String adNetwork, String format,
                                           String... networks) {
        if (!"INTERSTITIAL".equals(format) && !"REWARDED".equals(format)) {
            return false;
        }
        for (String network : networks) {
            if (network.equalsIgnoreCase(adNetwork)) {
                return true;
            }
        }
        return false;
    }

    private static boolean matchesAdapter(Object adapter, String className,
                                          String sdkVersion, String adapterVersion) {
        return adapter != null
                && className.equals(adapter.getClass().getName())
                && sdkVersion.equals(call(adapter, "getSdkVersion"))
                && adapterVersion.equals(call(adapter, "getAdapterVersion"));
    }

    /**
     * Searches the class and then each superclass for a declared field of that name; reflection
     * errors other than a missing field give null.
     */
    private static Object field(Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            Class<?> type = target.getClass();
            while (type != null) {
                try {
                    Field field = type.getDeclaredField(name);
                    field.setAccessible(true);
                    return field.get(target);
                } catch (NoSuchFieldException missing) {
                    type = type.getSuperclass();
                }
            }
        } catch (Exception | LinkageError ignored) {
            return null;
        }
        return null;
    }

    /**
     * Finds only public no-argument methods through getMethod; any failure, including an exception
     * thrown by the method, returns null.
     */
    private static Object call(Object target, String name) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (Exception | LinkageError ignored) {
            return null;
        }
    }

    /**
     * Unlike trimming helpers, this keeps the string exactly as stored, so blank strings pass
     * through unchanged.
     */
    private static String text(Object value) {
        return value instanceof String ? (String) value : null;
    }
}
