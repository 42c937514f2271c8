package com.melteno.strategy.inhouse.obf;

/**
 * Runs when a loaded ad was not shown in time: the ad has expired, which is reported as EXPIRED.
 */
public class InterstitialTimeoutTask implements Runnable {
    private final BaseInterstitialAdapter adapter;

    public InterstitialTimeoutTask(BaseInterstitialAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        InterstitialAdapterListener listener = adapter.listener;
        if (listener != null) {
            listener.onAdFailed(listener, AdErrorCode.EXPIRED);
        }
    }
}
