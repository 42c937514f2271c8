/*
 * Wraps a Google Mobile Ads interstitial behind the base adapter's load, show and destroy calls.
 * loadAd() builds an AdRequest with an AdMob network extras bundle and starts an asynchronous
 * load, handing this adapter to an InterstitialLoadCallback. showAd() reads interstitialAd and,
 * when it is set, shows it over the stored context with an InterstitialFullScreenCallback that
 * also receives this adapter. Outcomes that the adapter reports itself are wrapped in notifier
 * objects and posted through DGAdHandler.postInMain. The expected order is loadAd(), then showAd()
 * once loaded, then destroy().
 */
package com.melteno.strategy.inhouse.adapter.google;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.obf.AdErrorCode;
import com.melteno.strategy.inhouse.obf.BaseInterstitialAdapter;
import com.melteno.strategy.inhouse.obf.InterstitialAdapterListener;
import com.melteno.strategy.inhouse.obf.InterstitialCloseNotifier;
import com.melteno.strategy.inhouse.obf.InterstitialErrorNotifier;
import com.melteno.strategy.inhouse.obf.InterstitialFullScreenCallback;
import com.melteno.strategy.inhouse.obf.InterstitialLoadCallback;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

/**
 * Adapter that loads and shows one interstitial through the Google Mobile Ads SDK. loadAd() records
 * the context and unit id that showAd() later relies on.
 */
public class GooglePlayServicesInterstitial extends BaseInterstitialAdapter {

    /**
     * Cast to Activity in showAd(). destroy() in this class clears the listener and interstitialAd
     * but leaves this field set.
     */
    public Context         context;
    /**
     * Assigned only when loadAd() passes its checks, so a rejected load keeps the unit id from an
     * earlier call.
     */
    public String          unitId       = null;
    public InterstitialAd  interstitialAd   = null;

    @Override
    public final String resolvePlacementId(Map extra) {
        // 优先使用已加载的 unitId，否则取 platform_id
        if (unitId == null || unitId.isEmpty()) {
            // extra must be non-null. When neither source has a value the result is null. For
            // example, unitId "" with extra {platform_id: "a"} returns "a".
            if (extra.containsKey("platform_id")) {
                return (String) extra.get("platform_id");
            }
            return null;
        }
        return unitId;
    }

    @Override
    public final void showAd() {
        // interstitialAd is set by InterstitialLoadCallback. While it is null, the listener gets a
        // close notification rather than an error, so the show attempt simply ends.
        if (this.interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new InterstitialFullScreenCallback(this));
            // Precondition: the context passed to loadAd() must be an Activity, or this cast throws.
            interstitialAd.show((Activity) context);
        } else {
            DGAdLog.INSTANCE.e("GooglePlayServicesInterstitial", "GooglePlayServicesInterstitial is not Ready!");
            if (listener != null) {
                // Only posted when a listener is present. After destroy() the listener is null, so
                // a late showAd() only logs.
                DGAdHandler.INSTANCE.postInMain(new InterstitialCloseNotifier(listener, listener));
            }
        }
    }

    @Override
    public final void loadAd(Context context, InterstitialAdapterListener listener, HashMap extras) {

        this.context = context;
        this.listener = listener;
        // Both a context and a "platform_id" entry are required. extras itself must be non-null,
        // or containsKey throws before either branch runs.
        if (this.context != null && extras.containsKey("platform_id")) {
            this.unitId = (String) extras.get("platform_id");
            DGAdLog.INSTANCE.d("GooglePlayServicesInterstitial", "GooglePlayServicesInterstitial load unitId=" + unitId);
            Bundle ex = new Bundle();
            // A fixed US privacy string goes to the AdMob adapter through the network extras
            // bundle attached below.
            ex.putString("IABUSPrivacy_String", "1YNN");

            AdRequest.Builder builder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, ex);

            // Returns before the ad is ready. The result arrives later through
            // InterstitialLoadCallback, which holds this adapter.
            InterstitialAd.load(context, unitId, builder.build(), new InterstitialLoadCallback(this));

        } else {
            // Each missing input is logged separately, but the listener gets a single
            // ADAPTER_CONFIGURATION_ERROR whichever one failed.
            if(this.context == null)
                DGAdLog.INSTANCE.e("GooglePlayServicesInterstitial", "GooglePlayServicesInterstitial context is null!");

            if (!extras.containsKey("platform_id")) {
                DGAdLog.INSTANCE.e("GooglePlayServicesInterstitial", "GooglePlayServicesInterstitial extras invalid:"+extras);
            }

            DGAdHandler.INSTANCE.postInMain(new InterstitialErrorNotifier(this.listener, this.listener, AdErrorCode.ADAPTER_CONFIGURATION_ERROR));
        }

    }

    @Override
    public final void destroy() {
        this.listener = null;
        if(interstitialAd != null) {
            // Detaches the full-screen callback before the ad is dropped, so later SDK events do
            // not reach this adapter's callback. A following showAd() takes the not-ready path.
            interstitialAd.setFullScreenContentCallback(null);
            interstitialAd = null;
        }
    }
}
