/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * Written from the project's caller: MaxHelper.kt sets the extra parameter "test_mode_network" through
 * AppLovinSdk.getInstance(context).settings.setExtraParameter(key, value).
 *
 * The stand-in serves its own ads and mediates no networks, so an extra parameter is accepted and changes
 * nothing.
 */
package com.applovin.sdk;

public final class AppLovinSdkSettings {

    AppLovinSdkSettings() {
    }

    public void setExtraParameter(String key, String value) {
        // Accepted; nothing in the stand-in depends on it.
    }
}
