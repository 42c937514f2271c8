package com.melteno.strategy.inhouse.obf;

import android.content.Context;

import com.facebook.biddingkit.bridge.BiddingKit;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Initialises the Bidding Kit once per process, before the first Facebook load or bid.
 */
public class BiddingKitInitializer {
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    public static void initialize(Context context) {
        if (initialized.compareAndSet(false, true)) {
            BiddingKit.init(context.getApplicationContext());
        }
    }
}
