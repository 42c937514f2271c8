/*
 * Wraps a Google Mobile Ads rewarded ad behind the DGAdRewardedVideoCustomEvent contract.
 * loadRewardedVideo picks a unit id, requests an ad asynchronously and stores it, isReady reports
 * whether one is held, and show attaches full-screen and reward callbacks before displaying it.
 * Each SDK callback becomes a call on the listener from getAdListener(), and each checks that
 * listener for null because onInvalidate clears it. mRewardedAd is the shared state: it is set
 * only by a successful load and cleared on load failure, show failure, dismissal and invalidation.
 * show needs a prior successful load and an Activity as the load context.
 */
package com.melteno.tactic.owl.adapter.google;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.melteno.googlead.common.model.DGAdPlatform;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.tactic.owl.adapter.ConvertError;
import com.melteno.tactic.owl.base.common.DGAdLog;
import com.melteno.tactic.owl.base.event.DGAdRewardedVideoCustomEvent;
import com.melteno.tactic.owl.base.type.DGAdErrorCode;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import java.util.Map;

public class GooglePlayServicesRewardedVideo extends DGAdRewardedVideoCustomEvent {
    /**
     * Kept from loadRewardedVideo so show can cast it to the Activity that hosts the ad.
     */
    private Context mContext = null;
    /**
     * Unit id used by the last load, either the debug override or the extras value; sdkPlacementId
     * and every log line read it.
     */
    private String mUnitId = null;
    private RewardedAd mRewardedAd = null;
    private static boolean sShown = false;

    /**
     * Key in the extras map whose value is the ad unit id; the value is cast to String wherever it
     * is read.
     */
    public static final String UNIT_ID_KEY = "platform_id";

    /**
     * Prefers the unit id chosen by the last load, so a debug override is what gets reported after
     * loading. Before any load it falls back to the extras value, and it returns null when the key
     * is absent; an empty mUnitId counts as unset.
     */
    @Override
    public String sdkPlacementId(Map<String, Object> extras) {
        if(mUnitId != null && !mUnitId.isEmpty()) {
            return mUnitId;
        }
        if(extras.containsKey(UNIT_ID_KEY)) {
            return (String) extras.get(UNIT_ID_KEY);
        }
        return null;
    }

    /**
     * Only checks that the key is present, so a null or empty value still passes.
     */
    private boolean extrasAreValid(Map<String, Object> extras) {
        return extras.containsKey(UNIT_ID_KEY);
    }

    @Override
    public void loadRewardedVideo(Context context,
                                  Listener adListener,
                                  Map<String, Object> extras) {
        mContext = context;
        setAdListener(adListener);
        // Both a context and the unit id key are required. Otherwise the else branch logs each
        // missing piece and reports ADAPTER_CONFIGURATION_ERROR synchronously, without contacting
        // the SDK.
        if ((context != null) && extrasAreValid(extras)) {
            // A non-empty debug unit id from the shared debug settings replaces the configured one
            // for this load. For example, if extras carry unit A and the setting holds B, then B
            // is requested and later returned by sdkPlacementId.
            String debugUnitId = DataTransferStation.INSTANCE.getDebugSettings().optString("debug_owl_admob_reward_unit_id");
            if(debugUnitId.isEmpty()) {
                mUnitId = (String) extras.get(UNIT_ID_KEY);
            } else {
                mUnitId = debugUnitId;
            }
            DGAdLog.d("GooglePlayServicesRewardedVideo load unitId=%s",
                    mUnitId);

            // The bundle is attached as network extras for AdMobAdapter, so the privacy string
            // travels with this request only.
            Bundle extrabundle = new Bundle();
            extrabundle.putString("IABUSPrivacy_String", "1YNN");
            AdRequest.Builder builder = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extrabundle);
            AdRequest adRequest = builder.build();
            // Loading is asynchronous, so the outcome arrives through exactly one of the two
            // callbacks below rather than as a return value.
            RewardedAd.load(context, mUnitId,
                    adRequest, new RewardedAdLoadCallback() {
                        @Override
                        public void onAdLoaded(RewardedAd rewardedAd) {
                            // Storing the ad makes isReady true. The paid-event listener is
                            // attached here, at load time, so revenue is reported for whatever
                            // impression happens later.
                            mRewardedAd = rewardedAd;
                            mRewardedAd.setOnPaidEventListener(new OnPaidEventListener() {
                                @Override
                                public void onPaidEvent(AdValue adValue) {
                                    if (getAdListener() != null) {

                                        // Revenue with UNKNOWN precision is reported as 0 USD.
                                        // Otherwise micros are divided by 1000.0, so 2500 micros
                                        // is passed on as 2.5 in the ad's own currency.
                                        if (adValue.getPrecisionType() == AdValue.PrecisionType.UNKNOWN) {
                                            getAdListener().onRevenuePaid(0, "USD");
                                        } else {
                                            getAdListener().onRevenuePaid(adValue.getValueMicros() / 1000.0, adValue.getCurrencyCode());
                                        }
                                    }
                                }
                            });
                            com.melteno.googlead.common.utils.DGAdLog.INSTANCE.d("GooglePlayServicesRewardedVideo",
                                    "mediation : " +
                                            rewardedAd.getResponseInfo().getMediationAdapterClassName());
                            DGAdLog.d("GooglePlayServicesRewardedVideo onAdLoaded unitId=%s",
                                    mUnitId);
                            if (getAdListener() != null) {
                                String adapterClassName =
                                        rewardedAd.getResponseInfo().getMediationAdapterClassName();
                                // The network is taken from the last dot-separated segment of the
                                // mediation adapter class name, e.g. com.x.UnityAdapter gives
                                // UnityAdapter and so Unity. An empty or null name is reported as
                                // Admob.
                                if(!TextUtils.isEmpty(adapterClassName)) {
                                    String[] nameParts = adapterClassName.split("\\.");
                                    getAdListener().onRewardedVideoLoadSuccess(getPlatform(nameParts[nameParts.length - 1]));
                                } else {
                                    getAdListener().onRewardedVideoLoadSuccess(DGAdPlatform.Admob);
                                }
                            } else {
                                DGAdLog.e("GooglePlayServicesRewardedVideo onAdLoaded: getAdListener is null!");
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Clears any previously held ad so isReady turns false after a failed
                            // reload; the SDK error code is mapped through ConvertError.
                            mRewardedAd = null;
                            DGAdLog.d("GooglePlayServicesRewardedVideo onAdFailedToLoad:%s unitId=%s",
                                    loadAdError, mUnitId);
                            if (getAdListener() != null) {
                                getAdListener().onRewardedVideoLoadFailure(
                                        ConvertError.fromAdmob(loadAdError.getCode()));
                            } else {
                                DGAdLog.e("GooglePlayServicesRewardedVideo onAdFailedToLoad: getAdListener is null!");
                            }
                        }
                    });
        } else {
            if (context == null) {
                DGAdLog.e("GooglePlayServicesRewardedVideo context is null!");
            }
            if (!extrasAreValid(extras)) {
                DGAdLog.e("GooglePlayServicesRewardedVideo extras invalid:%s", extras.toString());
            }
            getAdListener().onRewardedVideoLoadFailure(DGAdErrorCode.ADAPTER_CONFIGURATION_ERROR);
        }
    }

    @Override
    public boolean isReady() {
        return mRewardedAd != null;
    }

    @Override
    public void show() {
        // Without a loaded ad, VIDEO_NOT_AVAILABLE goes out through the playback error path
        // instead of an exception.
        if (isReady()) {
            DGAdLog.d(
                    "GooglePlayServicesRewardedVideo show():%s",
                            mUnitId);

            // The callback is set before show so that the shown, failed and dismissed events reach
            // this adapter.
            mRewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdImpression() {
                    DGAdLog.d(
                            "GooglePlayServicesRewardedVideo onAdImpression:%s",
                                    mUnitId);
                }

                @Override
                public void onAdClicked() {
                    DGAdLog.d(
                            "GooglePlayServicesRewardedVideo onAdImpression:%s",
                                    mUnitId);
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoClicked();
                    }
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    DGAdLog.d(
                            "GooglePlayServicesRewardedVideo onAdShowedFullScreenContent:%s",
                                    mUnitId);
                    sShown = true;
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoStarted();
                    }
                }

                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    // A failed show drops the ad, so a new load is needed before the next show.
                    mRewardedAd = null;
                    DGAdLog.d("GooglePlayServicesRewardedVideo onAdFailedToShowFullScreenContent:%s,%s",
                            mUnitId, adError);
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoPlaybackError(
                                ConvertError.fromAdmob(adError.getCode()));
                    }
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    // Dismissal consumes the ad. Completion is reported before close, and both are
                    // sent on every dismissal whether or not a reward was earned.
                    mRewardedAd = null;
                    DGAdLog.d(
                            "GooglePlayServicesRewardedVideo onAdDismissedFullScreenContent:%s",
                                    mUnitId);
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoCompleted();
                    }
                    if (getAdListener() != null) {
                        getAdListener().onRewardedVideoClosed();
                    }
                }
            });

            // The cast needs the context passed to loadRewardedVideo to be an Activity; any other
            // Context throws ClassCastException here.
            mRewardedAd.show((Activity) mContext, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Handle the reward.
                    DGAdLog.d(
                            "GooglePlayServicesRewardedVideo onUserEarnedReward:%s",
                                    mUnitId);
                    if (getAdListener() != null) {
                        // The reward passed upward always has an empty label and amount 0; nothing
                        // from the SDK's RewardItem is forwarded.
                        getAdListener().onUserRewarded(new DGAdReward("", 0));
                    }
                }
            });
        } else {
            DGAdLog.e("GooglePlayServicesRewardedVideo is not Ready!");
            if(getAdListener() != null) {
                getAdListener().onRewardedVideoPlaybackError(
                        DGAdErrorCode.VIDEO_NOT_AVAILABLE);
            }
        }
    }

    /**
     * Matching is case-insensitive and ordered, so the first keyword found wins. For example, a
     * name containing both applovin and admob maps to AppLovin, and names matching nothing fall
     * back to Admob.
     */
    private DGAdPlatform getPlatform(String adapter) {
        if(adapter.toLowerCase().contains("applovin")) {
            return DGAdPlatform.AppLovin;
        } else if(adapter.toLowerCase().contains("admob")) {
            return DGAdPlatform.Admob;
        } else if(adapter.toLowerCase().contains("mintegral")) {
            return DGAdPlatform.Mintegral;
        } else if(adapter.toLowerCase().contains("facebook")) {
            return DGAdPlatform.Facebook;
        } else if(adapter.toLowerCase().contains("unity")) {
            return DGAdPlatform.Unity;
        } else if(adapter.toLowerCase().contains("fyber") || adapter.toLowerCase().contains("dt exchange")) {
            return DGAdPlatform.Fyber;
        } else if(adapter.toLowerCase().contains("pangle")) {
            return DGAdPlatform.Pangle;
        }
        return DGAdPlatform.Admob;
    }

    /**
     * Drops the context, listener and held ad. Because every SDK callback checks getAdListener()
     * for null, any event arriving after this is logged at most and never reported.
     */
    @Override
    public void onInvalidate() {
        mContext = null;
        setAdListener(null);
        RewardedAd old = mRewardedAd;
        if(old != null) {
            // Detach the callback before dropping the ad.
            old.setFullScreenContentCallback(null);
            mRewardedAd = null;
        }
    }
}
