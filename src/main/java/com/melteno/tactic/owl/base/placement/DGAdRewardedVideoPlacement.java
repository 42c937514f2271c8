/*
 * Serves rewarded video for one placement through two paths: self-managed platform adapters built
 * by buildAdapter and tracked by the cache manager, and one or two MAX ad units held in maxAdList.
 * The constructor picks the MAX units from debug settings and the extra-parameter bundle. In
 * long-tail mode (isControlSelf false), the class reloads after a hide, display failure or load
 * failure itself, walking maxAdList with a wrapping cursor and spacing retries through
 * fetchDelayMillis. Each adapter and MAX callback is forwarded to the placement listener as a
 * DGAdInfo, and MAX callbacks share the revenue fields filled by Google paid events.
 */
package com.melteno.tactic.owl.base.placement;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.melteno.admobadapter.AdmobHelper;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdRemoteConfig;
import com.melteno.googlead.common.model.DGAdRevenueSource;
import com.melteno.googlead.common.model.DGAdReward;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googleadmanageradapter.GoogleAdManagerHelper;
import com.melteno.tactic.owl.base.adapter.DGAdRewardedVideoAdapter;
import com.melteno.tactic.owl.base.common.DGAdLog;
import com.melteno.tactic.owl.base.internal.DGAdAdapter;
import com.melteno.tactic.owl.base.internal.DGAdCacheDataBase;
import com.melteno.tactic.owl.base.listener.DGAdPlacementListener;
import com.melteno.tactic.owl.base.max.DGAdMaxAd;
import com.melteno.tactic.owl.base.max.DGAdMaxAdAdapter;
import com.melteno.tactic.owl.base.max.DGAdMaxRewardedVideo;
import com.melteno.tactic.owl.base.type.DGAdErrorCode;
import com.melteno.tactic.owl.base.util.DGAdInfoBuilder;
import com.melteno.tactic.owl.base.util.DGAdUtils;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.rewarded.RewardedAd;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DGAdRewardedVideoPlacement extends DGAdPlacement implements DGAdRewardedVideoAdapter.Listener, DGAdMaxRewardedVideo.Listener, OnPaidEventListener {

    /**
     * Cleared in showAdapter before each show and set when a self-managed adapter reports a click.
     */
    private boolean mClicked = false;

    /* 长尾请求间隔 */
    private static long LONG_TAIL_REQUEST_INTERVAL = 5 * 1000;

    // 收益相关
    private double revenueValue = 0.0;          // 收益价格
    /**
     * Currency code from the last paid event, or "USD" after each MAX load resets it.
     */
    private String revenueCurrency = "USD";     // 收益货币
    /**
     * Revenue platform name, "Max" after each MAX load and then Admob or GoogleAdManager once
     * onPaidEvent runs.
     */
    private String revenueSource = "Max";       // 收益源平台

    /**
     * Set in onAdLoaded from the loaded network's name and read by onPaidEvent to choose the
     * revenue source; it keeps its last value when the network is neither AdMob nor Ad Manager.
     */
    private boolean isAdmobAd = false;          // 当前加载是否是Admob,true:Admob
    /**
     * Index of the next MAX unit to load; it may equal maxAdList.size() after the last unit, and
     * fetchCursor wraps it back to 0.
     */
    private int cursor = 0;
    /**
     * True when only the first MAX unit is used and this class never reloads by itself; false in
     * long-tail mode, where hide and failure callbacks start the next load.
     */
    private boolean isControlSelf = false;


    /**
     * Builds the MAX unit list. With no extra parameters or ab_long_tail off there is one unit;
     * with ab_long_tail on there is a second when ab_rv_unit_long_tail is set. The unit id comes
     * from ab_rv_unit, the debug override or the given adUnitId.
     */
    public DGAdRewardedVideoPlacement(String placementId, String adUnitId, String amazonId, DGAdPlacementListener adPlacementListener) {
        super(placementId, adPlacementListener);
        // When the debug switch closes rewarded video, no MAX unit is added, so loadAd returns at
        // once. The shared interval is also not refreshed.
        if (DataTransferStation.INSTANCE.getDebugSettings().optBoolean("isCloseAllRv", false)) {
            return;
        }

        // 间隔时间拉取
        LONG_TAIL_REQUEST_INTERVAL = DGAdRemoteConfig.getInstance().getIntForKey("long_tail_request_interval", 5 * 1000);

        // The subscription discount from the placement options is passed to every MAX unit this
        // constructor creates.
        double discount = getPlacementData().getOption().getSubsDiscount();
        // The debug unit id is applied only in the branch where the extra-parameter bundle is
        // null.
        String debugRewardAdUnit = DataTransferStation.INSTANCE.getDebugSettings().optString("debug_owl_max_reward_unit_id");
        Bundle extraParameter = DataTransferStation.getSettings().getExtraParameter();
        if (extraParameter == null) {
            isControlSelf = true;
            if (!debugRewardAdUnit.isEmpty()) {
                adUnitId = debugRewardAdUnit;
            }
            maxAdList.add(new DGAdMaxRewardedVideo(adUnitId, amazonId, discount, isControlSelf, this));
            return;
        }

        // Long-tail mode needs the bundle flag; a missing flag counts as off.
        boolean longTail = extraParameter.getBoolean("ab_long_tail", false);
        if (!longTail) {
            isControlSelf = true;
            String abRewardUnit = extraParameter.getString("ab_rv_unit", "");
            if (TextUtils.isEmpty(abRewardUnit)) {
                maxAdList.add(new DGAdMaxRewardedVideo(adUnitId, amazonId, discount, isControlSelf, this));
            } else {
                maxAdList.add(new DGAdMaxRewardedVideo(abRewardUnit, amazonId, discount, isControlSelf, this));
            }
        } else {
            // 长尾
            isControlSelf = false;

            String abRewardUnit = extraParameter.getString("ab_rv_unit", "");
            if (TextUtils.isEmpty(abRewardUnit)) {
                maxAdList.add(new DGAdMaxRewardedVideo(adUnitId, amazonId, discount, isControlSelf, this));
            } else {
                maxAdList.add(new DGAdMaxRewardedVideo(abRewardUnit, amazonId, discount, isControlSelf, this));
            }

            // Without this key long-tail mode still runs, but with a single unit that the cursor
            // reloads each time.
            String longTailAbRewardUnit = extraParameter.getString("ab_rv_unit_long_tail", "");
            if (!TextUtils.isEmpty(longTailAbRewardUnit)) {
                maxAdList.add(new DGAdMaxRewardedVideo(longTailAbRewardUnit, amazonId, discount, isControlSelf, this));
            }
        }
    }

    /**
     * Refuses a null or invalidated adapter and reports it to DGAdHandler instead of showing.
     * Otherwise it makes the adapter current before showAd, so later callbacks and
     * setCurrentAdapter(null) act on it.
     */
    private void showAdapter(DGAdAdapter adapter) {
        if (adapter == null || adapter.isInvalidated()) {

            if (adapter == null) {
                DGAdHandler.INSTANCE.onException("DGAdRewardedVideoPlacement showAdapter:null");
            } else {
                DGAdHandler.INSTANCE.onException("DGAdRewardedVideoPlacement showAdapter:" + adapter.getPlatform());
            }

            return;
        }
        DGAdLog.d("DGAdRewardedVideoPlacement showAdapter:%s", adapter.getPlatformId());
        mClicked = false;
        setCurrentAdapter(adapter);
        adapter.showAd();
    }


    /*            Max 加载            */
    @Override
    public void loadAd(Activity activity) {
        // An empty list happens when the debug switch closed rewarded video in the constructor.
        if (maxAdList.isEmpty()) {
            return;
        }
        // fetchCursor advances the cursor here, so the next long-tail reload goes to the following
        // unit.
        maxAdList.get(fetchCursor()).loadAd(activity);
    }

    // 获取当前游标
    private int fetchCursor() {
        // Returns the current index and advances the cursor, wrapping to 0 first when it has run
        // past the end. With two units, successive calls return 0, 1, 0, 1, and the cursor reads 2
        // after the second call.
        int index;
        if (this.cursor >= maxAdList.size()) {
            this.cursor = 0;
            index = this.cursor;
        } else {
            index = this.cursor;
        }
        this.cursor++;
        com.melteno.googlead.common.utils.DGAdLog.INSTANCE.d("DGAdRewardedVideoPlacement", "Max 激励当前游标:" + index);
        return index;
    }

    /*            Max 游标清零            */
    private void cleanCursor() {
        // Called after a successful MAX load so the next long-tail round starts again at the first
        // unit.
        com.melteno.googlead.common.utils.DGAdLog.INSTANCE.d("DGAdRewardedVideoPlacement", "Max 激励游标清零");
        this.cursor = 0;
    }

    // 动态获取延时时间
    private long fetchDelayMillis() {
        // Call this before fetchCursor picks the next unit. The cursor then shows whether every
        // unit of the round has been tried. Example with two units: unit 0 fails with cursor 1, so
        // the wait is the fixed interval (5000 ms by default). Unit 1 then fails with cursor 2,
        // which starts the backoff.
        long delayMillis;

        if (this.cursor < maxAdList.size()) {
            // 长尾未全链调用,使用统一间隔
            delayMillis = DGAdRewardedVideoPlacement.LONG_TAIL_REQUEST_INTERVAL;
            com.melteno.googlead.common.utils.DGAdLog.INSTANCE.d("DGAdRewardedVideoPlacement", "失败延迟时间:" + delayMillis);
            return delayMillis;
        } else {
            // 长尾全链调用,使用interval
            // 正常interval机制
            retryAttempt++;

            // With a server interval table, retry n uses entry n-1 in seconds and stays on the
            // last entry after that.
            if (DGAdMaxAd.getIntervals().length > 0) {
                int index = Math.min(retryAttempt - 1, DGAdMaxAd.getIntervals().length - 1);
                delayMillis = TimeUnit.SECONDS.toMillis(DGAdMaxAd.getIntervals()[index]);
            } else {
                // Without a table, the wait is 2^retryAttempt seconds, at least 6 and at most 64.
                // Retries 1 and 2 give 6 s, retry 3 gives 8 s and retry 6 or more gives 64 s.
                long seconds = (long) Math.max(6, Math.pow(2, Math.min(6, retryAttempt)));
                delayMillis = TimeUnit.SECONDS.toMillis(seconds);
            }
        }

        com.melteno.googlead.common.utils.DGAdLog.INSTANCE.d("DGAdRewardedVideoPlacement", "失败延迟时间:" + delayMillis);
        return delayMillis;
    }


    /**
     * Shows whatever the cache pops. An empty cache reaches showAdapter as null and is reported
     * there.
     */
    public void show() {
        super.show();
        showAdapter(popCache());
    }

    /**
     * Unlike show, an empty cache is only logged here and never reaches the exception report.
     */
    public void showWithPlatforms(long maxDelay) {
        super.showWithPlatforms(maxDelay);
        DGAdAdapter adapter = popCache(maxDelay);
        if (adapter != null) {
            showAdapter(adapter);
        } else {
            DGAdLog.e("showADByPlatforms no cache!");
        }
    }


    /**
     * An adapter that is found but invalidated is reported as a load failure with
     * ADAPTER_NOT_FOUND, so the cache manager can drop it, and the caller gets null.
     */
    public DGAdAdapter adapterForPlatform(String platformId) {
        DGAdAdapter adapter = super.adapterForPlatform(platformId);
        if (adapter != null && adapter.isInvalidated()) {
            // The cast holds for adapters made by buildAdapter, which always creates
            // DGAdRewardedVideoAdapter.
            onRewardedVideoLoadFailure((DGAdRewardedVideoAdapter) adapter, DGAdErrorCode.ADAPTER_NOT_FOUND);
            adapter = null;
        }
        return adapter;
    }

    /**
     * Registers this placement as the new adapter's listener, so every adapter event comes back
     * through the callbacks below.
     */
    public DGAdAdapter buildAdapter(String platformId) {
        Map<String, Object> data = getPlatformInfo(platformId);
        return new DGAdRewardedVideoAdapter(platformId, data, getAdtype(), this);
    }

    //-----------------------------------adaper回调---------------------------------------------------
    @Override
    public void onRewardedVideoStartLoad() {
        // 来自： 开始加载
        if (mListener != null) mListener.onAdStartLoad(DGAdType.RewardedVideo, "Self");
    }

    public void onRewardedVideoLoadSuccess(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoLoadSuccess:%s", adapter.getPlatformId());
        // The cache manager learns of the load before the listener, so the ad can already be
        // popped when onPlacementLoaded runs.
        getCacheMgr().onAdLoaded(adapter);
        if (mListener != null) mListener.onPlacementLoaded(this, adapter.getAdInfo());
    }

    public void onRewardedVideoLoadFailure(DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode) {
        DGAdLog.v("onRewardedVideoLoadFailure:%s error:%s", adapter.getPlatformId(), errorCode);
        getCacheMgr().onAdFailedToLoad(adapter, errorCode);
    }


    public void onRewardedVideoStarted(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoStarted:%s", adapter.getPlatformId());
        // The placement token is stamped on the adapter's info before any listener sees the start.
        adapter.getAdInfo().setToken(getToken());
        if (mListener != null) {
            mListener.onPlacementDisplayed(this, adapter.getAdInfo());
            mListener.onRewardedVideoStarted(this, adapter.getAdInfo());
        }
    }

    public void onRewardedVideoPlaybackError(DGAdRewardedVideoAdapter adapter, DGAdErrorCode errorCode) {
        DGAdLog.v("onRewardedVideoPlaybackError:%s error:%s", adapter.getPlatformId(), errorCode);
        // For a subscription adapter, both interstitial and rewarded caches are refreshed on
        // failure as well as on close.
        if (adapter.isSubs()) {
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }

        if (mListener != null) mListener.onPlacementDisplayFailed(this, adapter.getAdInfo());
        // Clearing the current adapter ends this show, so the next show picks a fresh cached
        // adapter.
        setCurrentAdapter(null);
    }

    public void onRewardedVideoClicked(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoClicked:%s", adapter.getPlatformId());
        mClicked = true;
        if (mListener != null) mListener.onPlacementClicked(this, adapter.getAdInfo());
    }

    public void onRewardedVideoClosed(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoClosed:%s", adapter.getPlatformId());
        if (adapter.isSubs()) {
            DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
            DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
        }

        if (mListener != null) mListener.onPlacementHidden(this, adapter.getAdInfo());
        setCurrentAdapter(null);
    }

    public void onUserRewarded(DGAdRewardedVideoAdapter adapter, DGAdReward reward) {
        DGAdLog.v("onUserRewarded:%s", adapter.getPlatformId());
        if (mListener != null) {
            mListener.onUserRewarded(this, adapter.getAdInfo(), reward);
        }
    }

    public void onRewardedVideoCompleted(DGAdRewardedVideoAdapter adapter) {
        // !!! 仅做视频完成回调
        DGAdLog.v("onRewardedVideoCompleted:%s", adapter.getPlatformId());
        if (mListener != null) {
            mListener.onRewardedVideoPlayCompleted(this, adapter.getAdInfo());
        }
    }

    public void onRewardedVideoExpired(DGAdRewardedVideoAdapter adapter) {
        DGAdLog.v("onRewardedVideoExpired:%s", adapter.getPlatformId());
        // The cache manager handles expiry; this class neither reloads nor notifies the listener.
        getCacheMgr().onCacheExpired(adapter);
    }

    public void onRevenuePaid(DGAdRewardedVideoAdapter adapter) {
        // Paid events carry the same token as the start event.
        adapter.getAdInfo().setToken(getToken());
        if (mListener != null) {
            mListener.onPlacementRevenuePaid(this, adapter.getAdInfo());
        }
    }

    /**
     * Counts completed long-tail rounds in which every unit failed. fetchDelayMillis raises it and
     * onAdLoaded sets it back to 0.
     */
    private int retryAttempt;

    // 开始加载
    public void onAdStartLoad(DGAdType adType) {
        if (mListener != null) {
            mListener.onAdStartLoad(adType, "Max");
        }
    }

    /**
     * Puts the MAX adapter into the shared cache, resets the cursor and backoff, and clears
     * revenue. It registers this class for Google paid events when the winning network is AdMob or
     * Ad Manager, then reports the load with the reset revenue figures.
     */
    @Override
    public void onAdLoaded(DGAdMaxAd ad) {
        DGAdMaxAdAdapter adapter = ad.getAdapter();
        DGAdCacheDataBase.getInstance().pushCache(adapter);

        // After a success the next round starts again from the first unit and the first delay.
        this.cleanCursor();
        retryAttempt = 0;

        com.melteno.googlead.common.utils.DGAdLog.INSTANCE.d("DGAdRewardedVideoPlacement", "激励 : " + ad.getMaxAd().getNetworkName());

        // 重置为0.0 USD
        MaxAd maxAd = ad.getMaxAd();

        // Value, currency and source go back to 0.0 USD from "Max" until onPaidEvent reports the
        // real amount.
        revenueValue = 0.0;
        revenueCurrency = "USD";
        revenueSource = "Max";

        String networkName = maxAd.getNetworkName();
        // The match is case-insensitive on the network name; the AdMob RewardedAd is taken from
        // the MAX ad via AdmobHelper.
        if (!TextUtils.isEmpty(networkName) && networkName.toLowerCase().contains("admob")) {

            DGAdLog.d("DGAdRewardedVideoPlacement admob激励价格:%s", ad.getAdapter().getFloorEcpm());

            RewardedAd rewardedAd = AdmobHelper.getRewardedAd(maxAd);
            isAdmobAd = true;
            rewardedAd.setOnPaidEventListener(this);
        }

        // Ad Manager ads go through the GAM adapter inside the MAX ad, and isAdmobAd is cleared so
        // paid events are labelled GoogleAdManager.
        if (!TextUtils.isEmpty(networkName) && networkName.toLowerCase().contains("ad manager")) {

            DGAdLog.d("DGAdRewardedVideoPlacement google激励价格:%s", ad.getAdapter().getFloorEcpm());
            RewardedAd rewardAd = GoogleAdManagerHelper.getRewardAd(GoogleAdManagerHelper.getGamMAXAdapter(maxAd));

            isAdmobAd = false;
            rewardAd.setOnPaidEventListener(this);
        }

        if (mListener != null) {

            DGAdInfo adInfo = DGAdInfoBuilder.build(ad.getMaxAd(), getToken(), ad.getTransactionId(), revenueValue, revenueCurrency, revenueSource);
            mListener.onPlacementLoaded(this, adInfo);
            // The A/B test callback only runs when the builder returned info and a listener
            // exists.
            if (adInfo != null) {
                DGAdHandler.INSTANCE.getAdABTestListener().onABTestCallback(adInfo);
            }
        }
    }

    @Override
    public void onAdDisplayed(DGAdMaxAd ad) {
        if (mListener != null) {
            DGAdInfo adInfo = DGAdInfoBuilder.build(ad.getMaxAd(), getToken(), ad.getTransactionId(), revenueValue, revenueCurrency, revenueSource);
            mListener.onPlacementDisplayed(this, adInfo);
        }
    }

    /**
     * In long-tail mode the next unit loads right after the ad is hidden. After a successful load
     * the cursor is 0, so this reloads unit 0 and leaves the cursor at 1.
     */
    @Override
    public void onAdHidden(DGAdMaxAd ad) {
        if (mListener != null) {
            DGAdInfo adInfo = DGAdInfoBuilder.build(ad.getMaxAd(), getToken(), ad.getTransactionId(), revenueValue, revenueCurrency, revenueSource);
            mListener.onPlacementHidden(this, adInfo);
        }

        if (!isControlSelf) {
            // 长尾请求补位
            maxAdList.get(fetchCursor()).loadAd(DGAdUtils.getActivity());
        }
        setCurrentAdapter(null);
    }

    @Override
    public void onAdClicked(DGAdMaxAd ad) {
        if (mListener != null) {
            DGAdInfo adInfo = DGAdInfoBuilder.build(ad.getMaxAd(), getToken(), ad.getTransactionId(), revenueValue, revenueCurrency, revenueSource);
            mListener.onPlacementClicked(this, adInfo);
        }
    }

    /**
     * Reports the failure, with the waterfall's test name when MAX provides one, to the A/B test
     * listener and the placement listener. In long-tail mode it then schedules the next unit after
     * the computed delay.
     */
    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        DGAdInfo adInfo = null;

        if(error.getWaterfall()!=null) {
            adInfo = DGAdInfoBuilder.build(error.getWaterfall().getTestName(), adUnitId, DGAdType.RewardedVideo);
        }else{
            adInfo = DGAdInfoBuilder.build(null, null, DGAdType.RewardedVideo);
        }

        // Unlike onAdLoaded, this callback runs even without a placement listener.
        DGAdHandler.INSTANCE.getAdABTestListener().onABTestCallback(adInfo);

        if (mListener != null) {
            mListener.onPlacementLoadFailed(this, adInfo);
        }

        if (!isControlSelf) {
            /* 首条激励失败:仍走长尾 */
            long delayMillis = fetchDelayMillis();
            // The delay is fixed before posting, but the next unit is chosen when the task runs.
            // new Handler() uses the calling thread's looper.
            new Handler().postDelayed(() -> {
                // 长尾请求补位
                maxAdList.get(fetchCursor()).loadAd(DGAdUtils.getActivity());
            }, delayMillis);
        }
    }

    @Override
    public void onAdDisplayFailed(DGAdMaxAd ad, MaxError error) {
        if (mListener != null) {
            DGAdInfo adInfo = DGAdInfoBuilder.build(ad.getMaxAd(), getToken(), ad.getTransactionId(), revenueValue, revenueCurrency, revenueSource);
            mListener.onPlacementDisplayFailed(this, adInfo);
        }

        // A display failure also triggers an immediate long-tail reload, with no delay.
        if (!isControlSelf) {
            // 长尾请求补位
            maxAdList.get(fetchCursor()).loadAd(DGAdUtils.getActivity());
        }
        setCurrentAdapter(null);
    }

    @Override
    public void onRevenuePaid(DGAdMaxAd ad) {

        if (mListener != null) {
            // The revenue fields are read when the task runs 500 ms later, so a value that
            // onPaidEvent set in the meantime is included in the report.
            DGAdHandler.INSTANCE.postInMain(() -> {
                DGAdInfo adInfo = DGAdInfoBuilder.build(ad.getMaxAd(), getToken(), ad.getTransactionId(), revenueValue, revenueCurrency, revenueSource);
                mListener.onPlacementRevenuePaid(this, adInfo);
            }, 500);
        }
    }


    @Override
    public void onRewardedVideoStarted(DGAdMaxAd ad) {
        if (mListener != null) {
            DGAdInfo adInfo = DGAdInfoBuilder.build(ad.getMaxAd(), getToken(), ad.getTransactionId(), revenueValue, revenueCurrency, revenueSource);
            mListener.onRewardedVideoStarted(this, adInfo);
        }
    }


    @Override
    public void onRewardedVideoCompleted(DGAdMaxAd ad) {
        // !!! 仅做视频完成回调
        if (mListener != null) {
            DGAdInfo adInfo = DGAdInfoBuilder.build(ad.getMaxAd(), getToken(), ad.getTransactionId(), revenueValue, revenueCurrency, revenueSource);
            mListener.onRewardedVideoPlayCompleted(this, adInfo);
        }
    }

    @Override
    public void onUserRewarded(DGAdMaxAd ad, MaxReward reward) {
        if (mListener != null) {
            DGAdInfo adInfo = DGAdInfoBuilder.build(ad.getMaxAd(), getToken(), ad.getTransactionId(), revenueValue, revenueCurrency, revenueSource);
            // MAX's reward label and amount are copied into the SDK-neutral DGAdReward.
            DGAdReward adReward = new DGAdReward(reward.getLabel(), reward.getAmount());
            mListener.onUserRewarded(this, adInfo, adReward);
        }
    }

    /**
     * Overwrites the shared revenue fields for the current MAX ad; the next MAX callbacks report
     * these values.
     */
    @Override
    public void onPaidEvent(AdValue adValue) {
        // value:收益    currencyCode 货币单位
        revenueValue = (adValue.getValueMicros() / 1000.0);
        // Dividing micros by 1000.0 turns 2,500,000 into 2500.0 and 2500 into 2.5.
        revenueCurrency = adValue.getCurrencyCode();
        // The source follows the network recorded at the last MAX load, not the ad that raised
        // this event.
        if (isAdmobAd) {
            revenueSource = DGAdRevenueSource.Admob.name(); // admob
        } else {
            revenueSource = DGAdRevenueSource.GoogleAdManager.name(); // gam
        }

        DGAdLog.d("DGAdRewardedVideoPlacement 真实激励价格:%s",revenueValue);
    }


}
