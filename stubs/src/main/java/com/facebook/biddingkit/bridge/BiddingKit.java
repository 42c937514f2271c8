/*
 * Stand-in for Meta's bidding kit (com.facebook.biddingkit), used under Robolectric; it is not the real SDK.
 * FacebookEvent calls init(Context) and setDebugBuild(boolean) and reads nothing back; both accept their
 * argument and do nothing (the stand-in bidder needs no set-up, and init has no answer to give).
 */
package com.facebook.biddingkit.bridge;

import android.content.Context;

public final class BiddingKit {
    private BiddingKit() {
    }

    public static void init(Context context) {
    }

    public static void setDebugBuild(boolean debugBuild) {
    }
}
