/*
 * Stand-in for the Google Mobile Ads SDK, used under Robolectric. It is not the real SDK.
 *
 * The revenue of one paid event, handed to OnPaidEventListener.onPaidEvent. The stand-in ads
 * build it from the caller's ad unit id (the "@<revenue-in-dollars>" rule described in
 * InterstitialAd and RewardedAd): valueMicros is that revenue in millionths of a dollar, and the
 * currency is "USD".
 */
package com.google.android.gms.ads;

public final class AdValue {

    private final long valueMicros;
    private final String currencyCode;

    public AdValue(long valueMicros, String currencyCode) {
        this.valueMicros = valueMicros;
        this.currencyCode = currencyCode;
    }

    public long getValueMicros() {
        return valueMicros;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
