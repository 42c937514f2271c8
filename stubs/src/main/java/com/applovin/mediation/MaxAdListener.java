/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * The ad events of a MAX ad. MaxBannerAttachGuard.kt calls onAdDisplayFailed; the stand-in ads call
 * onAdLoaded / onAdLoadFailed (load) and onAdDisplayed / onAdHidden (show). onAdClicked is never called by the
 * stand-in (nothing clicks); it is part of the listener the project's MAX wrappers implement.
 */
package com.applovin.mediation;

public interface MaxAdListener {

    void onAdLoaded(MaxAd ad);

    void onAdDisplayed(MaxAd ad);

    void onAdHidden(MaxAd ad);

    void onAdClicked(MaxAd ad);

    void onAdLoadFailed(String adUnitId, MaxError error);

    void onAdDisplayFailed(MaxAd ad, MaxError error);
}
