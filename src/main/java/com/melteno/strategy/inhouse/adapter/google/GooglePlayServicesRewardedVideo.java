/*
 * Wraps a Google Mobile Ads rewarded ad behind the base adapter's load, show and destroy calls,
 * following the same flow as the interstitial adapter. loadAd() attaches an AdMob extras bundle
 * and starts an asynchronous RewardedAd.load with a RewardedVideoLoadCallback bound to this
 * adapter. showAd() needs rewardedAd to be set. It attaches a RewardedVideoFullScreenCallback and
 * a RewardedVideoShowListener, both bound to this adapter. When nothing is loaded, showAd()
 * reports VIDEO_NOT_AVAILABLE instead of a close.
 */
package com.melteno.strategy.inhouse.adapter.google;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googlead.common.utils.DGAdLog;
import com.melteno.strategy.inhouse.obf.AdErrorCode;
import com.melteno.strategy.inhouse.obf.AdLogHelper;
import com.melteno.strategy.inhouse.obf.BaseRewardedVideoAdapter;
import com.melteno.strategy.inhouse.obf.RewardedVideoErrorNotifier;
import com.melteno.strategy.inhouse.obf.RewardedVideoFullScreenCallback;
import com.melteno.strategy.inhouse.obf.RewardedVideoAdapterListener;
import com.melteno.strategy.inhouse.obf.RewardedVideoLoadCallback;
import com.melteno.strategy.inhouse.obf.RewardedVideoShowListener;
import com.melteno.strategy.inhouse.obf.RewardedVideoUnavailableNotifier;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.HashMap;
import java.util.Map;

/**
 * Rewarded adapter that keeps the context, unit id and loaded ad across loadAd(), showAd() and
 * destroy().
 */
public class GooglePlayServicesRewardedVideo extends BaseRewardedVideoAdapter {
    public Context context = null;
    public String unitId = null;
    /**
     * Not assigned anywhere in this class. The load callback, which is given this adapter, is what
     * can set it.
     */
    public RewardedAd rewardedAd = null;

    @Override
    public final String resolvePlacementId(Map extra) {
        // 优先使用已加载的 unitId，否则取 platform_id
        if (unitId == null || unitId.isEmpty()) {
            // extra must be non-null. The result is null when neither unitId nor "platform_id"
            // gives a value.
            if (extra.containsKey("platform_id")) {
                return (String) extra.get("platform_id");
            }
            return null;
        }
        return unitId;
    }

    @Override
    public final void showAd() {
        // rewardedAd is set by RewardedVideoLoadCallback; showAd() can only proceed once it has loaded.
        if (rewardedAd != null) {
            // Logs the show attempt followed by the current unit id.
            AdLogHelper.appendAndLog(new StringBuilder("GooglePlayServicesRewardedVideo show():"), unitId, DGAdLog.INSTANCE,
                    "GooglePlayServicesRewardedVideo");
            rewardedAd.setFullScreenContentCallback(new RewardedVideoFullScreenCallback(this));
            // context must be an Activity or the cast throws. The reward and show results go to
            // RewardedVideoShowListener.
            rewardedAd.show((Activity) context, new RewardedVideoShowListener(this));
        } else {
            DGAdLog.INSTANCE.e("GooglePlayServicesRewardedVideo", "GooglePlayServicesRewardedVideo is not Ready!");
            if (listener != null) {
                // Unlike the interstitial adapter, a show before load is reported as an error, not
                // a close.
                DGAdHandler.INSTANCE.postInMain(new RewardedVideoUnavailableNotifier(listener, listener, AdErrorCode.VIDEO_NOT_AVAILABLE));
            }
        }
    }

    @Override
    public final void loadAd(Context context, RewardedVideoAdapterListener listener, HashMap extras) {

        this.context = context;
        this.listener = listener;

        // extras must be non-null, because containsKey is called on it even when context is null.
        if (this.context != null && extras.containsKey("platform_id")) {
            unitId = (String) extras.get("platform_id");
            DGAdLog.INSTANCE.d("GooglePlayServicesRewardedVideo", "GooglePlayServicesRewardedVideo load unitId=" + unitId);
            Bundle ex = new Bundle();
            // A fixed US privacy string is passed to the AdMob adapter with the request.
            ex.putString("IABUSPrivacy_String", "1YNN");

            AdRequest.Builder builder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, ex);

            // Asynchronous. Success or failure is delivered to RewardedVideoLoadCallback, which
            // holds this adapter.
            RewardedAd.load(this.context, unitId, builder.build(), new RewardedVideoLoadCallback(this));

        } else {

            if (context == null)
                DGAdLog.INSTANCE.e("GooglePlayServicesRewardedVideo", "GooglePlayServicesRewardedVideo context is null!");

            if (!extras.containsKey("platform_id")) {
                DGAdLog.INSTANCE.e("GooglePlayServicesRewardedVideo", "GooglePlayServicesRewardedVideo extras invalid:" + extras.toString());
            }

            // One ADAPTER_CONFIGURATION_ERROR is posted whichever input was missing.
            DGAdHandler.INSTANCE.postInMain(new RewardedVideoErrorNotifier(this.listener, this.listener, AdErrorCode.ADAPTER_CONFIGURATION_ERROR));
        }
    }

    @Override
    public final void destroy() {
        // Clears the context as well as the listener, so showAd() after destroy() cannot reach a
        // stale Activity.
        this.context = null;
        this.listener = null;
        if(rewardedAd != null) {
            // The full-screen callback is detached before the ad is dropped, so a later showAd()
            // takes the not-ready path.
            rewardedAd.setFullScreenContentCallback(null);
            rewardedAd = null;
        }
    }
}
