/*
 * Stand-in for the Google Mobile Ads SDK (the AdMob mediation adapter class), used under
 * Robolectric. It is not the real SDK and contains none of its code.
 *
 * The project uses this class only as a class literal: the key passed to
 * AdRequest.Builder.addNetworkExtrasBundle(AdMobAdapter.class, bundle).
 */
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {}
}
