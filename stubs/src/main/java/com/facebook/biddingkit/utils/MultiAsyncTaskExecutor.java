/*
 * Stand-in for Meta's bidding kit (com.facebook.biddingkit), used under Robolectric; it is not the real SDK.
 * FacebookEvent runs its BidTokenTask through GENERAL_EXECUTOR.execute(Runnable) so that the task runs after
 * loadBid returns ("off the calling thread"). The stand-in posts each task to the main looper
 * (Handler(Looper.getMainLooper())), in order, so runs under Robolectric stay deterministic.
 */
package com.facebook.biddingkit.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public final class MultiAsyncTaskExecutor {
    public static final Executor GENERAL_EXECUTOR =
            task -> new Handler(Looper.getMainLooper()).post(task);

    private MultiAsyncTaskExecutor() {
    }
}
