package com.melteno.strategy.inhouse.obf;

/**
 * Posted to the main thread: the rewarded ad could not be played.
 */
public class RewardedVideoUnavailableNotifier implements Runnable {
    private final RewardedVideoAdapterListener listener;
    private final RewardedVideoAdapterListener source;
    private final AdErrorCode code;

    public RewardedVideoUnavailableNotifier(RewardedVideoAdapterListener listener, RewardedVideoAdapterListener source, AdErrorCode code) {
        this.listener = listener;
        this.source = source;
        this.code = code;
    }

    @Override
    public void run() {
        listener.onAdUnavailable(source, code);
    }
}
