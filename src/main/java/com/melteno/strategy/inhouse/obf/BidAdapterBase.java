package com.melteno.strategy.inhouse.obf;

import android.content.Context;

import com.melteno.googlead.common.model.DGAdType;

import java.util.HashMap;

/**
 * Base of the bid requesters. ScheduleGroup creates one by the unit's bid_class and asks it for a
 * bid; the answer goes to listener.
 */
public abstract class BidAdapterBase {
    public AdLoadListener listener;

    public abstract void loadBid(Context context, DGAdType adType, AdLoadListener listener, HashMap extras);
}
