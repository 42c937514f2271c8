/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * Written from the project's caller: MaxBannerAttachGuard.kt reads code and message.
 * The stand-in's only error is a no-fill, code 204 (see com.applovin.mediation.ads.StandInAds).
 */
package com.applovin.mediation;

public interface MaxError {

    int getCode();

    String getMessage();
}
