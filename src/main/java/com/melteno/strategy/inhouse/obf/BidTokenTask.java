package com.melteno.strategy.inhouse.obf;

import android.content.Context;

import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.strategy.inhouse.facebook.FacebookEvent;
import com.facebook.biddingkit.bidders.BidderWithNotifier;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;

/**
 * Runs on the Bidding Kit executor: asks for a bid for the placement while holding
 * FacebookEvent.bidTokenLocked, keeps the bidder and the bid on the event, and posts the answer to
 * the event's listener on the main thread.
 */
public class BidTokenTask implements Runnable {
    private final FacebookEvent event;
    private final String appId;
    private final String placementId;
    private final FacebookAdBidFormat format;

    public BidTokenTask(FacebookEvent event, Context context, String appId, String placementId, FacebookAdBidFormat format) {
        this.event = event;
        this.appId = appId;
        this.placementId = placementId;
        this.format = format;
    }

    @Override
    public void run() {
        FacebookEvent.bidTokenLocked.set(true);
        BidderWithNotifier bidder = new BidderWithNotifier(appId, placementId, format);
        event.bidder = bidder;
        final BidWithNotification bid = bidder.requestBid();
        event.bidWithNotification = bid;
        FacebookEvent.bidTokenLocked.set(false);
        final AdLoadListener listener = event.listener;
        if (bid == null) {
            DGAdHandler.INSTANCE.postInMain(new LoadFailedTask(listener, listener, "no bid"));
        } else {
            DGAdHandler.INSTANCE.postInMain(() -> listener.onAdLoaded(listener, bid.getPrice(), bid.getPayload()));
        }
    }
}
