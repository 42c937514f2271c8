package com.melteno.strategy.inhouse.obf;

import android.content.Context;

import com.unity3d.ads.IUnityAdsInitializationListener;
import com.unity3d.ads.UnityAds;

import java.util.HashMap;

/**
 * Reads the Unity Ads ids from an adapter's extras: the game id is platform_app_id, the placement
 * is platform_placement_id or else the given default placement.
 */
public class UnityAdsHelper {
    public static String getPlacementId(HashMap extras, String defaultPlacementId) {
        Object placementId = extras.get("platform_placement_id");
        if (placementId == null || placementId.toString().isEmpty()) {
            return defaultPlacementId;
        }
        return placementId.toString();
    }

    public static void initUnityAds(HashMap extras, Context context, IUnityAdsInitializationListener listener) {
        UnityAds.initialize(context, (String) extras.get("platform_app_id"), listener);
    }
}
