/*
 * Stand-in for the Google Mobile Ads SDK, used under Robolectric. It is not the real SDK.
 *
 * An ad request carries nothing the stand-in acts on: the network extras given to the builder
 * are accepted and not kept, because nothing in the project reads them back. What decides a
 * load's outcome is the ad unit id (see InterstitialAd and RewardedAd).
 */
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

    private AdRequest() {}

    public static final class Builder {

        public Builder() {}

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
