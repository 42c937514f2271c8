/*
 * Runs listener.onAdRewarded with the reward and the source named at construction. Because all
 * three values are captured up front, the call can be posted and run later on the main thread.
 */
package com.melteno.strategy.inhouse.obf;

import com.melteno.googlead.common.model.DGAdReward;

/**
 * Posted to the main thread: the user earned reward.
 */
public class RewardedVideoRewardNotifier implements Runnable {
    /**
     * This is the listener that gets the call. The source field is what the callback reports as
     * the sender.
     */
    private final RewardedVideoAdapterListener listener;
    private final RewardedVideoAdapterListener source;
    private final DGAdReward reward;

    public RewardedVideoRewardNotifier(RewardedVideoAdapterListener listener, RewardedVideoAdapterListener source, DGAdReward reward) {
        this.listener = listener;
        this.source = source;
        this.reward = reward;
    }

    @Override
    public void run() {
        listener.onAdRewarded(source, reward);
    }
}
