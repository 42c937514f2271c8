/*
 * Stand-in for Meta's bidding kit (com.facebook.biddingkit), used under Robolectric; it is not the real SDK.
 * The bid format FacebookEvent gets from AdFormatHelper.toBidFormat(DGAdType, height) and hands to BidTokenTask:
 * one value per full-screen type (the height is 0 for those) and one per banner height.
 */
package com.facebook.biddingkit.gen;

public enum FacebookAdBidFormat {
    BANNER_HEIGHT_50,
    BANNER_HEIGHT_90,
    BANNER_HEIGHT_250,
    INTERSTITIAL,
    REWARDED_VIDEO
}
