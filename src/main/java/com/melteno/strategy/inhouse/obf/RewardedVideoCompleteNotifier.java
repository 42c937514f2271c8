package com.melteno.strategy.inhouse.obf;

/**
 * Posted to the main thread: the rewarded video played to the end.
 */
public class RewardedVideoCompleteNotifier implements Runnable {
    private final RewardedVideoAdapterListener listener;
    private final RewardedVideoAdapterListener source;

    public RewardedVideoCompleteNotifier(RewardedVideoAdapterListener listener, RewardedVideoAdapterListener source) {
        this.listener = listener;
        this.source = source;
    }

    @Override
    public void run() {
        listener.onAdCompleted(source);
    }
}
