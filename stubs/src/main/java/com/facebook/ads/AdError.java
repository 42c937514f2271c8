/*
 * Stand-in for the Meta Audience Network SDK (com.facebook.ads), used under Robolectric; it is not the real SDK.
 * Written from the project's callers, which read only getErrorCode() (FacebookInterstitial / FacebookRewardedVideo
 * hand it to AdErrorMapper.fromErrorCode).
 *
 * Codes the stand-in reports: NO_FILL_CODE (1001) for a no-fill; see InterstitialAd for when.
 */
package com.facebook.ads;

public class AdError {
    /** The stand-in's no-fill code. */
    static final int NO_FILL_CODE = 1001;

    private final int errorCode;

    AdError(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
