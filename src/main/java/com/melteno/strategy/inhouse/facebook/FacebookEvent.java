/*
 * Starts a Facebook Bidding Kit bid request for one ad slot and reports early failures to the load
 * listener on the main thread. loadBid checks the context and extras, maps the ad type to a bid
 * format through AdFormatHelper (banner types also pass their requested height), then initialises
 * Bidding Kit and hands a BidTokenTask to the kit's general executor, so the token work runs off
 * the calling thread. The static flags are shared by every instance, so a set bidTokenLocked makes
 * every load fail at once.
 */
package com.melteno.strategy.inhouse.facebook;

import android.app.Activity;
import android.content.Context;

import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.obf.AdFormatHelper;
import com.melteno.strategy.inhouse.obf.AdLoadListener;
import com.melteno.strategy.inhouse.obf.BidAdapterBase;
import com.melteno.strategy.inhouse.obf.BidTokenTask;
import com.melteno.strategy.inhouse.obf.BiddingKitInitializer;
import com.melteno.strategy.inhouse.obf.LoadFailedTask;
import com.facebook.biddingkit.bidders.BidderWithNotifier;
import com.facebook.biddingkit.bridge.BiddingKit;
import com.facebook.biddingkit.gen.BidWithNotification;
import com.facebook.biddingkit.gen.FacebookAdBidFormat;
import com.facebook.biddingkit.utils.MultiAsyncTaskExecutor;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Facebook,竞胜请求
 */
public class FacebookEvent extends BidAdapterBase {
    /**
     * Process-wide guard checked before each load; while it is true, loads fail with a lock
     * message instead of starting a token request.
     */
    public static final AtomicBoolean bidTokenLocked = new AtomicBoolean(false);
    public static final AtomicBoolean initialized = new AtomicBoolean(false);
    public BidderWithNotifier bidder = null;
    public BidWithNotification bidWithNotification = null;

    /**
     * The listener is stored first so every failure branch below can report through it.
     */
    @Override
    public final void loadBid(Context context, DGAdType adType, AdLoadListener adLoadListener, HashMap extras) {
        this.listener = adLoadListener;
        if (context == null || !AdFormatHelper.isValidExtras(adType, extras)) {
            if (context == null) {
                DGAdLog.INSTANCE.e("FacebookEvent", "FacebookEvent context is null!");
            }
            if (!AdFormatHelper.isValidExtras(adType, extras)) {
                DGAdLog.INSTANCE.e("FacebookEvent", "FacebookEvent extras invalid:" + extras.toString());
            }
            // Failures are posted to the main thread, so the listener gets its callback
            // asynchronously even when the check fails at once.
            DGAdHandler.INSTANCE.postInMain(new LoadFailedTask(listener, listener, ""));
        } else {
            String appId = (String) extras.get("platform_app_id");
            String placementId = (String) extras.get("platform_placement_id");
            FacebookAdBidFormat format;
            // Only the three banner types read "adHeight"; every other type passes 0, so a banner
            // request whose extras lack an Integer height fails on the unboxing here.
            if (DGAdType.Banner != adType && DGAdType.Hbanner != adType && DGAdType.Bbanner != adType) {
                format = AdFormatHelper.toBidFormat(adType, 0);
            } else {
                int adHeight = (Integer) extras.get("adHeight");
                format = AdFormatHelper.toBidFormat(adType, adHeight);
            }

            // A null format means the type or height has no bid format, and the load fails with an
            // empty message.
            if (format == null) {
                DGAdHandler.INSTANCE.postInMain(new LoadFailedTask(listener, listener, ""));
            } else if (bidTokenLocked.get()) {
                DGAdHandler.INSTANCE.postInMain(new LoadFailedTask(listener, listener, "bug: getBidderToken is lock"));
            } else {
                // Bidding Kit is set up with the application context before any token work, and
                // debug mode is enabled only when the shared settings allow it.
                BiddingKit.init(context.getApplicationContext());
                if (DataTransferStation.getSettings().isDebuggerEnabled()) {
                    BiddingKit.setDebugBuild(true);
                }
                BiddingKitInitializer.initialize(context);
                DGAdLog.INSTANCE.d("FacebookEvent", "FacebookEvent load bid:appid=" + appId + ",placement=" + placementId + ",format=" + format);
                // The context must be an Activity here, or this cast throws; the task receives the
                // Activity's base context.
                Context baseContext = ((Activity) context).getBaseContext();
                Runnable bidTokenTask = new BidTokenTask(this, baseContext, appId, placementId, format);
                MultiAsyncTaskExecutor.GENERAL_EXECUTOR.execute(bidTokenTask);
            }
        }
    }
}
