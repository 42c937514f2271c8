/*
 * Stand-in for the Unity Ads SDK (com.unity3d.ads), used under Robolectric; it is not the real SDK.
 * Members are those the InHouse Unity adapters call (isInitialized, load, show, the nested enums), plus
 * initialize(..) for UnityAdsHelper.initUnityAds. Every answer comes on the main looper
 * (Handler(Looper.getMainLooper())). The state (initialized, loaded placements) is static, as the callers use it.
 *
 * - initialize(context, gameId, listener): a null context or a null/empty game id gets
 *   onInitializationFailed(INVALID_ARGUMENT, ..); otherwise isInitialized() turns true and
 *   onInitializationComplete() is called.
 * - load(placementId, listener): a placement id that is null, empty or contains "nofill" gets
 *   onUnityAdsFailedToLoad(id, NO_FILL, ..); any other gets onUnityAdsAdLoaded(id) and is then loaded.
 *   load does not check isInitialized() (the adapters check it themselves).
 * - show(activity, placementId, listener): a placement that is not loaded gets onUnityAdsShowFailure(id,
 *   NOT_READY, ..); a loaded one stops being loaded (one show per load) and gets onUnityAdsShowStart(id), then
 *   onUnityAdsShowComplete(id, state), where state is SKIPPED if the placement id contains "skip", else COMPLETED.
 *   No click is ever reported, and no revenue (this SDK surface carries none).
 */
package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

public final class UnityAds {
    public enum UnityAdsInitializationError {
        INVALID_ARGUMENT
    }

    public enum UnityAdsLoadError {
        NO_FILL
    }

    public enum UnityAdsShowError {
        NOT_READY
    }

    public enum UnityAdsShowCompletionState {
        COMPLETED,
        SKIPPED
    }

    private static boolean initialized;
    private static final Set<String> loaded = new HashSet<>();

    private UnityAds() {
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    public static void initialize(Context context, String gameId, IUnityAdsInitializationListener listener) {
        post(() -> {
            if (context == null || gameId == null || gameId.isEmpty()) {
                if (listener != null) {
                    listener.onInitializationFailed(UnityAdsInitializationError.INVALID_ARGUMENT,
                            "context or game id missing");
                }
                return;
            }
            initialized = true;
            if (listener != null) {
                listener.onInitializationComplete();
            }
        });
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void load(String placementId, IUnityAdsLoadListener listener) {
        post(() -> {
            if (placementId == null || placementId.isEmpty() || placementId.contains("nofill")) {
                listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.NO_FILL, "no fill");
                return;
            }
            loaded.add(placementId);
            listener.onUnityAdsAdLoaded(placementId);
        });
    }

    public static void show(Activity activity, String placementId, IUnityAdsShowListener listener) {
        post(() -> {
            if (placementId == null || !loaded.remove(placementId)) {
                listener.onUnityAdsShowFailure(placementId, UnityAdsShowError.NOT_READY, "placement not loaded");
                return;
            }
            listener.onUnityAdsShowStart(placementId);
            listener.onUnityAdsShowComplete(placementId, placementId.contains("skip")
                    ? UnityAdsShowCompletionState.SKIPPED
                    : UnityAdsShowCompletionState.COMPLETED);
        });
    }
}
