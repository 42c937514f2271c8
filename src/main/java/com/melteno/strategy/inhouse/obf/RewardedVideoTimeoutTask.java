package com.melteno.strategy.inhouse.obf;

/**
 * Runs when a loaded rewarded ad was not shown in time: the ad has expired, which is reported as
 * EXPIRED.
 */
public class RewardedVideoTimeoutTask implements Runnable {
    private final BaseRewardedVideoAdapter adapter;

    public RewardedVideoTimeoutTask(BaseRewardedVideoAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void run() {
        RewardedVideoAdapterListener listener = adapter.listener;
        if (listener != null) {
            listener.onAdFailed(listener, AdErrorCode.EXPIRED);
        }
    }
}
