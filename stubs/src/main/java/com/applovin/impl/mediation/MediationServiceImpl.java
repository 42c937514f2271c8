/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * Written from the project's caller: MaxBannerAttachGuard.handleFailure(..., mediationService) calls
 * mediationService.destroyAd(ad) on the main looper.
 *
 * The stand-in's ads hold no resources, so destroyAd releases nothing. The class is open, so a test can pass a
 * subclass that records the call.
 */
package com.applovin.impl.mediation;

import com.applovin.mediation.MaxAd;

public class MediationServiceImpl {

    public void destroyAd(MaxAd ad) {
        // Nothing to release in the stand-in.
    }
}
