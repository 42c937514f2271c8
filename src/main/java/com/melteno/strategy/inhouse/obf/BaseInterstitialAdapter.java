package com.melteno.strategy.inhouse.obf;

/**
 * Base of the interstitial adapters.
 */
public abstract class BaseInterstitialAdapter extends BaseAdapter<InterstitialAdapterListener> {
}
