/*
 * Connects the Facebook Audience Network interstitial to the in-house mediation layer. loadAd
 * builds a fresh InterstitialAd, with a bid payload if one is given, and registers this object as
 * its listener. Each SDK callback then posts a matching notifier runnable to the main thread for
 * the stored listener. After a successful load, a 45-minute timeout task is scheduled. Showing,
 * displaying, an error or destroy cancels it. destroy clears the listener first, so later
 * callbacks post nothing.
 */
package com.melteno.strategy.inhouse.adapter.facebook;

import android.content.Context;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.obf.AdErrorCode;
import com.melteno.strategy.inhouse.obf.AdErrorMapper;
import com.melteno.strategy.inhouse.obf.BiddingKitInitializer;
import com.melteno.strategy.inhouse.obf.BaseInterstitialAdapter;
import com.melteno.strategy.inhouse.obf.InterstitialAdapterListener;
import com.melteno.strategy.inhouse.obf.InterstitialClickNotifier;
import com.melteno.strategy.inhouse.obf.InterstitialCloseNotifier;
import com.melteno.strategy.inhouse.obf.InterstitialErrorNotifier;
import com.melteno.strategy.inhouse.obf.InterstitialImpressionNotifier;
import com.melteno.strategy.inhouse.obf.InterstitialLoadedNotifier;
import com.melteno.strategy.inhouse.obf.InterstitialShowStartNotifier;
import com.melteno.strategy.inhouse.obf.InterstitialTimeoutTask;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import java.util.HashMap;
import java.util.Map;

public class FacebookInterstitial extends BaseInterstitialAdapter implements InterstitialAdListener {
    private static final String TAG = "FacebookInterstitial";
    public String placementId = null;
    public InterstitialAd interstitialAd = null;
    /**
     * Holds the pending expiry runnable; null when none is scheduled, so every cancel site checks
     * it and then resets it.
     */
    public InterstitialTimeoutTask timeoutTask = null;

    /**
     * Prefers the id stored by the last loadAd; an empty stored id falls through to the extras
     * map. Returns null if neither has one. extras must not be null when the stored id is
     * unusable.
     */
    @Override
    public final String resolvePlacementId(Map<String, String> extras) {
        if (placementId != null && !placementId.isEmpty()) {
            return placementId;
        }
        if (extras.containsKey("platform_placement_id")) {
            return extras.get("platform_placement_id");
        }
        return null;
    }

    @Override
    public final void showAd() {
        // A null, unloaded or invalidated ad is reported to the listener as a close, not as an
        // error.
        if (interstitialAd == null || !interstitialAd.isAdLoaded() || interstitialAd.isAdInvalidated()) {
            if (interstitialAd == null) {
                DGAdLog.INSTANCE.e(TAG, "FacebookInterstitial mInterstitial is null!");
            } else {
                DGAdLog.INSTANCE.e(TAG, "FacebookInterstitial is not loaded or invalidated!");
            }
            if (listener != null) {
                DGAdHandler.INSTANCE.postInMain(new InterstitialCloseNotifier(listener, listener));
            }
            return;
        }
        interstitialAd.show();
        // The timeout is cancelled after show(); onInterstitialDisplayed also cancels it,
        // whichever runs first.
        if (timeoutTask != null) {
            DGAdHandler.INSTANCE.cancelRunnable(timeoutTask);
            timeoutTask = null;
        }
    }

    @Override
    public final void onInterstitialDisplayed(Ad ad) {
        if (timeoutTask != null) {
            DGAdHandler.INSTANCE.cancelRunnable(timeoutTask);
            timeoutTask = null;
        }
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new InterstitialShowStartNotifier(listener, listener));
        }
    }

    @Override
    public final void onInterstitialDismissed(Ad ad) {
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new InterstitialCloseNotifier(listener, listener));
        }
    }

    @Override
    public final void onError(Ad ad, AdError adError) {
        if (timeoutTask != null) {
            DGAdHandler.INSTANCE.cancelRunnable(timeoutTask);
            timeoutTask = null;
        }
        if (listener != null) {
            // Facebook's numeric error code is mapped to the mediation layer's own error code
            // before it is posted.
            DGAdHandler.INSTANCE.postInMain(new InterstitialErrorNotifier(listener, listener, AdErrorMapper.fromErrorCode(adError.getErrorCode())));
        }
    }

    @Override
    public final void onAdLoaded(Ad ad) {
        // Any earlier timer is cancelled first, so at most one expiry task is pending per load.
        if (timeoutTask != null) {
            DGAdHandler.INSTANCE.cancelRunnable(timeoutTask);
            timeoutTask = null;
        }
        timeoutTask = new InterstitialTimeoutTask(this);
        // 45 * 60 * 1000 = 2,700,000 ms, so the task fires 45 minutes after the load unless show,
        // display, error or destroy cancels it first.
        DGAdHandler.INSTANCE.postInMain(timeoutTask,45 * 60 * 1000L);

        if (listener != null) {
            // Clears earlier loaded data and tags the result as Facebook before the loaded notice
            // is posted.
            listener.loadedData = null;
            listener.adPlatform = DGAdPlatform.Facebook;
            DGAdHandler.INSTANCE.postInMain(
                    new InterstitialLoadedNotifier(listener, listener)
            );
        }
    }

    @Override
    public final void onAdClicked(Ad ad) {
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new InterstitialClickNotifier(listener, listener));
        }
    }

    @Override
    public final void onLoggingImpression(Ad ad) {
        if (listener != null) {
            DGAdHandler.INSTANCE.postInMain(new InterstitialImpressionNotifier(listener, listener));
        }
    }

    @Override
    public final void loadAd(Context context, InterstitialAdapterListener listener, HashMap<String, String> extras) {
        // Stored before validation, so a configuration error below still has a listener to report
        // to.
        this.listener = listener;
        if (context != null && extras.containsKey("platform_placement_id")) {
            // bid_payload is optional; when it is absent, the ad loads by placement id alone.
            String adm = extras.get("bid_payload");
            placementId = extras.get("platform_placement_id");
            BiddingKitInitializer.initialize(context);
            // The previous ad instance is destroyed before it is replaced, so repeated loads
            // release the old ad.
            if (interstitialAd != null) {
                interstitialAd.destroy();
                interstitialAd = null;
            }
            interstitialAd = new InterstitialAd(context, placementId);
            DGAdLog.INSTANCE.d(TAG, "FacebookInterstitial placementId=" + interstitialAd.getPlacementId());
            InterstitialAd.InterstitialLoadAdConfig config;
            if (adm == null) {
                config = interstitialAd.buildLoadAdConfig().
                        withAdListener(this).
                        build();
                interstitialAd.loadAd(config);
            } else {
                config = interstitialAd.buildLoadAdConfig().
                        withAdListener(this).
                        withBid(adm).
                        build();
                interstitialAd.loadAd(config);
            }
        } else {
            // A null context or a missing placement id each gets its own log line, and both end in
            // the same configuration error.
            if (context == null) {
                DGAdLog.INSTANCE.e(TAG, "FacebookInterstitial context is null!");
            }
            if (!extras.containsKey("platform_placement_id")) {
                DGAdLog.INSTANCE.e(TAG, "FacebookInterstitial extras invalid:" + extras);
            }
            DGAdHandler.INSTANCE.postInMain(new InterstitialErrorNotifier(listener, listener, AdErrorCode.ADAPTER_CONFIGURATION_ERROR));
        }
    }

    @Override
    public final void destroy() {
        // Cleared first, so callbacks that arrive during teardown find no listener and post
        // nothing.
        listener = null;
        if (timeoutTask != null) {
            DGAdHandler.INSTANCE.cancelRunnable(timeoutTask);
            timeoutTask = null;
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
            interstitialAd = null;
        }
    }
}
