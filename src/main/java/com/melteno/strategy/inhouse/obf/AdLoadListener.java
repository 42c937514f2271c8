package com.melteno.strategy.inhouse.obf;

/**
 * Answer of a bid request, on the main thread: the bid price and the payload the adapter loads
 * with, or why there is no bid. source is the listener the bid requester reported on.
 */
public interface AdLoadListener {
    void onAdLoaded(AdLoadListener source, double price, String payload);

    void onAdLoadFailed(AdLoadListener source, String message);
}
