/*
 * Stand-in for Meta's bidding kit (com.facebook.biddingkit), used under Robolectric; it is not the real SDK.
 * FacebookEvent keeps one in its field bidder; BidTokenTask(event, context, appId, placementId, format) makes it
 * from what FacebookEvent passes and asks it for a bid.
 *
 * Bid rule: requestBid() answers at once (BidTokenTask already runs on MultiAsyncTaskExecutor.GENERAL_EXECUTOR,
 * i.e. on the main looper). A placement id ending in "@<price>" (e.g. "123_456@2.5") gets a bid of that price,
 * as written, in the caller's own unit; a placement id that is null, has no such suffix, has a price that is not
 * a positive number, or contains "nofill" gets no bid (null). The payload is
 * "<appId>|<placementId>|<format>|<price>". No value is made up by the stand-in.
 */
package com.facebook.biddingkit.bidders;

import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

public class BidderWithNotifier {
    private final String appId;
    private final String placementId;
    private final FacebookAdBidFormat format;

    public BidderWithNotifier(String appId, String placementId, FacebookAdBidFormat format) {
        this.appId = appId;
        this.placementId = placementId;
        this.format = format;
    }

    /** The bid for this placement, or null for no bid. */
    public BidWithNotification requestBid() {
        if (placementId == null || placementId.contains("nofill")) {
            return null;
        }
        int at = placementId.lastIndexOf('@');
        if (at < 0) {
            return null;
        }
        double price;
        try {
            price = Double.parseDouble(placementId.substring(at + 1));
        } catch (NumberFormatException e) {
            return null;
        }
        if (!(price > 0) || Double.isInfinite(price)) {
            return null;
        }
        return new BidWithNotification(price, appId + "|" + placementId + "|" + format + "|" + price);
    }
}
