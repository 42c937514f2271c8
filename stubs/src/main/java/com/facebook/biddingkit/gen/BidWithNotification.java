/*
 * Stand-in for Meta's bidding kit (com.facebook.biddingkit), used under Robolectric; it is not the real SDK.
 * FacebookEvent keeps one in its field bidWithNotification. A bid is made only by BidderWithNotifier.requestBid()
 * (see the rule there): getPrice() is the price read from the caller's placement id, getPayload() is what the
 * adapters pass on as the "bid_payload" extra (InterstitialAd / RewardedVideoAd withBid).
 */
package com.facebook.biddingkit.gen;

public class BidWithNotification {
    private final double price;
    private final String payload;

    public BidWithNotification(double price, String payload) {
        this.price = price;
        this.payload = payload;
    }

    public double getPrice() {
        return price;
    }

    public String getPayload() {
        return payload;
    }
}
