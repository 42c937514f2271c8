package com.melteno.strategy.inhouse.obf;

/**
 * Base of the rewarded-video adapters.
 */
public abstract class BaseRewardedVideoAdapter extends BaseAdapter<RewardedVideoAdapterListener> {
}
