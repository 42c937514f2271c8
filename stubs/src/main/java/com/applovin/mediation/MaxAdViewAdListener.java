/*
 * Stand-in for the AppLovin MAX SDK (com.applovin), used only under Robolectric; this is not the real SDK.
 * The banner view's listener (com.applovin.mediation.ads.MaxAdView.setListener). It adds nothing to
 * MaxAdListener: the project's banner code (MaxBannerAttachGuard.kt) treats a banner's listener as a
 * MaxAdListener.
 */
package com.applovin.mediation;

public interface MaxAdViewAdListener extends MaxAdListener {
}
