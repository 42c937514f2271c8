package com.melteno.strategy.inhouse.obf;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the in-house network adapters. AdAdapter creates one by the class name in the config and
 * drives it through these four methods; the adapter reports back to listener.
 */
public abstract class BaseAdapter<L extends InterstitialAdapterListener> {
    public L listener;

    public abstract String resolvePlacementId(Map<String, String> extras);

    public abstract void loadAd(Context context, L listener, HashMap<String, String> extras);

    public abstract void showAd();

    public abstract void destroy();
}
