/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * Written from the project's callers (strategy/max/MaxHelper.kt, applovinadapter/MaxTargetReader.kt), with only
 * the members they call plus the initialize step the MAX start-up needs.
 *
 * VERSION is "13.3.1", the MAX version the project is built for: MaxTargetReader.kt checks for exactly that
 * version, and bigmediationcombine/GeneratedVersionLogs.kt logs "applovin版本 : 13.3.1".
 *
 * initialize(sdkKey, listener) always succeeds: the listener's onSdkInitialized() is posted to the main looper,
 * never run inside the call.
 */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class AppLovinSdk {

    public static final String VERSION = "13.3.1";

    /** Called on the main looper once initialize(...) has finished. */
    public interface SdkInitializationListener {
        void onSdkInitialized();
    }

    private static AppLovinSdk instance;

    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    private AppLovinSdk() {
    }

    /** One instance per process; the context is not kept. */
    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    /** Answers on the main looper with onSdkInitialized(); the key is not checked. */
    public void initialize(String sdkKey, SdkInitializationListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) {
                listener.onSdkInitialized();
            }
        });
    }
}
