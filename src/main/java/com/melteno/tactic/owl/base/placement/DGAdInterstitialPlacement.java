/*
 * Runs one interstitial placement along two paths: self-mediated DGAdInterstitialAdapter objects
 * that load into a cache manager and are popped to show, and AppLovin MAX units from maxAdList,
 * which the constructor builds from debug settings and an optional extra-parameter bundle. For
 * MAX, loadAd picks the next unit with a round-robin cursor. When isControlSelf is false, the
 * placement itself reloads after each hide and schedules a delayed retry after each failure,
 * trying the rest of a round before backing off. For AdMob or Ad Manager fills, a paid-event hook
 * stores revenue that later MAX callbacks copy into their DGAdInfo.
 */
package com.melteno.tactic.owl.base.placement;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.melteno.admobadapter.AdmobHelper;
import com.melteno.googlead.common.model.DGAdInfo;
import com.melteno.googlead.common.model.DGAdRemoteConfig;
import com.melteno.googlead.common.model.DGAdRevenueSource;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.googleadmanageradapter.GoogleAdManagerHelper;
import com.melteno.tactic.owl.base.adapter.DGAdInterstitialAdapter;
import com.melteno.tactic.owl.base.common.DGAdLog;
import com.melteno.tactic.owl.base.internal.DGAdAdapter;
import com.melteno.tactic.owl.base.internal.DGAdCacheDataBase;
import com.melteno.tactic.owl.base.listener.DGAdPlacementListener;
import com.melteno.tactic.owl.base.max.DGAdMaxAd;
import com.melteno.tactic.owl.base.max.DGAdMaxAdAdapter;
import com.melteno.tactic.owl.base.max.DGAdMaxInterstitial;
import com.melteno.tactic.owl.base.type.DGAdErrorCode;
import com.melteno.tactic.owl.base.util.DGAdInfoBuilder;
import com.melteno.tactic.owl.base.util.DGAdUtils;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.admanager.AdManagerInterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Class use to load ad of Interstitial type.
 * */
public class DGAdInterstitialPlacement extends DGAdPlacement
    implements DGAdInterstitialAdapter.Listener, DGAdMaxAd.Listener, OnPaidEventListener {
  /**
   * Static, so the value read from remote config in the latest constructor is shared by every
   * instance of this placement.
   */
  private static long LONG_TAIL_REQUEST_INTERVAL = 5000; // 多少毫秒之后再预加载下一个长尾广告

  /**
   * Counts MAX rounds that went through every unit without a load; it indexes the backoff table,
   * and onAdLoaded resets it to 0.
   */
  private int mRetryAttempt;
  private boolean mClicked = false;


  /**
   * Revenue fields are reset to 0, USD and Max on each MAX load and overwritten by onPaidEvent;
   * every DGAdInfo built from a MAX callback reads them.
   */
  private double revenueValue = 0;
  private String revenueCurrency = "USD";
  private String revenueSource = "Max";
  /**
   * Selects the source name in onPaidEvent; only AdMob and Ad Manager loads set it, so other
   * networks leave the previous value.
   */
  private boolean isAdmobAd = false;

  /**
   * Index of the next MAX unit to load; it may equal maxAdList.size() after the last unit, and
   * fetchCursor wraps it back to 0.
   */
  private int cursor = 0;
  /**
   * When false, onAdHidden and onAdLoadFailed schedule the next MAX load from here; when true this
   * class never reloads on its own.
   */
  private boolean isControlSelf = false;

  /** DGAdInterstitialPlacement constructor. */
  public DGAdInterstitialPlacement(String placementId, String maxId, String amazonId, boolean isVideoFormat,
      DGAdPlacementListener listener) {
    super(placementId, listener);
    // With this debug switch on, the constructor stops before adding any unit, so maxAdList stays
    // empty and loadAd returns at once.
    if (DataTransferStation.INSTANCE.getDebugSettings().optBoolean("isCloseAllInter", false)) {
      return;
    }

    LONG_TAIL_REQUEST_INTERVAL = DGAdRemoteConfig.getInstance().getIntForKey("long_tail_request_interval", 5000);
    double subsDiscount = getPlacementData().getOption().getSubsDiscount();

    String testUnitId = DataTransferStation.INSTANCE.getDebugSettings().optString("debug_owl_max_inter_unit_id");

    // Without an extra-parameter bundle only one unit is built: the debug test unit id when it is
    // set, otherwise maxId.
    Bundle bundle = DataTransferStation.getSettings().getExtraParameter();
    if (bundle == null) {
      isControlSelf = true;
      if (!testUnitId.isEmpty()) {
        maxAdList.add(new DGAdMaxInterstitial(testUnitId, amazonId, isVideoFormat, subsDiscount, true, this));
      } else {
        maxAdList.add(new DGAdMaxInterstitial(maxId, amazonId, isVideoFormat, subsDiscount, true, this));
      }
    } else {
      // The long-tail branch puts the regular unit (ab_fs_unit, or maxId when blank) at index 0
      // and, when ab_fs_unit_long_tail is set, a second unit at index 1.
      if (bundle.getBoolean("ab_long_tail", false)) {
        isControlSelf = false;
        String regularId = bundle.getString("ab_fs_unit", "");
        if (TextUtils.isEmpty(regularId)) {
          maxAdList.add(new DGAdMaxInterstitial(maxId, amazonId, isVideoFormat, subsDiscount, isControlSelf, this));
        } else {
          maxAdList.add(new DGAdMaxInterstitial(regularId, amazonId, isVideoFormat, subsDiscount, isControlSelf, this));
        }

        String longTailId = bundle.getString("ab_fs_unit_long_tail", "");
        if (!TextUtils.isEmpty(longTailId)) {
          maxAdList.add(new DGAdMaxInterstitial(longTailId, amazonId, isVideoFormat, subsDiscount, isControlSelf, this));
        }
      } else {
        // Without the long-tail flag a single regular unit is built and reload control stays out
        // of this class.
        isControlSelf = true;
        String regularId = bundle.getString("ab_fs_unit", "");
        if (TextUtils.isEmpty(regularId)) {
          maxAdList.add(new DGAdMaxInterstitial(maxId, amazonId, isVideoFormat, subsDiscount, isControlSelf, this));
        } else {
          maxAdList.add(new DGAdMaxInterstitial(regularId, amazonId, isVideoFormat, subsDiscount, isControlSelf, this));
        }
      }
    }
  }

  private void showAdapter(DGAdAdapter adapter) {
    // A null or invalidated adapter is reported to DGAdHandler, and nothing is shown or set as
    // current.
    if (adapter == null || adapter.isInvalidated()) {
      if (adapter == null) {
        DGAdHandler.INSTANCE.onException("DGAdInterstitialPlacement showAdapter:null");
      } else {
        DGAdHandler.INSTANCE.onException("DGAdInterstitialPlacement showAdapter:" + adapter.getPlatform());
      }
      return;
    }

    DGAdLog.d("DGAdInterstitialPlacement showAdapter:%s", adapter.getPlatformId());
    mClicked = false;
    setCurrentAdapter(adapter);
    adapter.showAd();
  }

  @Override
  public void loadAd(Activity activity) {
    if (maxAdList.isEmpty()) {
      return;
    }
    // Each call advances the cursor, so repeated calls rotate: with two units they load index 0,
    // then 1, then 0 again.
    maxAdList.get(fetchCursor()).loadAd(activity);
  }

  private int fetchCursor() {
    // Wraps before reading and returns the value from before the increment, so cursor may rest at
    // size until the next call.
    if (cursor >= maxAdList.size()) {
      cursor = 0;
    }
    int index = cursor++;
    com.melteno.googlead.common.utils.DGAdLog.INSTANCE.d("DGAdInterstitialPlacement", "Max 插屏当前游标:" + index);
    return index;
  }

  private void cleanCursor() {
    com.melteno.googlead.common.utils.DGAdLog.INSTANCE.d("DGAdInterstitialPlacement", "Max 插屏游标清零");
    cursor = 0;
  }

  private long fetchDelayMillis() {
    // fetchCursor has already moved past the failed unit, so cursor < size means this round has a
    // unit left: with two units, a failure of index 0 leaves cursor at 1 and waits
    // LONG_TAIL_REQUEST_INTERVAL before trying index 1.
    if (cursor < maxAdList.size()) { // 说明还有广告可请求
      com.melteno.googlead.common.utils.DGAdLog.INSTANCE.d("DGAdInterstitialPlacement", "失败延迟时间:" + LONG_TAIL_REQUEST_INTERVAL);
      return LONG_TAIL_REQUEST_INTERVAL;
    }

    // Round exhausted, so count the attempt and back off; attempt n uses table entry n-1, clamped
    // to the last entry, in seconds.
    mRetryAttempt++;
    long delayMillis;
    if (DGAdMaxAd.getIntervals().length > 0) {
      int position = Math.min(mRetryAttempt - 1, DGAdMaxAd.getIntervals().length - 1);
      delayMillis = TimeUnit.SECONDS.toMillis(DGAdMaxAd.getIntervals()[position]);
    } else {
      // Fallback is 2^min(6, attempt) seconds with a 6 s floor: attempts 1 and 2 give 6 s, 3 gives
      // 8 s, 4 gives 16 s, and 6 or more give 64 s.
      long retrySec = (long) Math.max(6, Math.pow(2, Math.min(6, mRetryAttempt)));
      delayMillis = TimeUnit.SECONDS.toMillis(retrySec);
    }

    com.melteno.googlead.common.utils.DGAdLog.INSTANCE.d("DGAdInterstitialPlacement", "失败延迟时间:" + delayMillis);
    return delayMillis;
  }

  @Override
  public void show() {
    super.show();
    // popCache may return null; showAdapter then reports it and shows nothing.
    showAdapter(popCache());
  }

  @Override
  public void showWithPlatforms(long platforms) {
    super.showWithPlatforms(platforms);
    // The platforms mask goes to the cache unchanged; when no cached adapter matches, only an
    // error is logged.
    DGAdAdapter adapter = popCache(platforms);
    if (adapter != null) {
      showAdapter(adapter);
    } else {
      DGAdLog.e("showADByPlatforms no cache!");
    }
  }

  @Override
  public DGAdAdapter adapterForPlatform(String platformId) {
    DGAdAdapter adapter = super.adapterForPlatform(platformId);
    // An invalidated adapter is routed through onInterstitialFailed so the cache manager records
    // ADAPTER_NOT_FOUND, and the caller gets null.
    if (adapter != null && adapter.isInvalidated()) {
      onInterstitialFailed(((DGAdInterstitialAdapter) adapter), DGAdErrorCode.ADAPTER_NOT_FOUND);
      adapter = null;
    }

    return adapter;
  }

  @Override
  public DGAdAdapter buildAdapter(String platformId) {
    Map<String, Object> initParams = getPlatformInfo(platformId);
    // Passing this as listener routes the adapter's callbacks back to the onInterstitial methods
    // below.
    return new DGAdInterstitialAdapter(platformId, initParams, getAdtype(), this);
  }

  @Override
  public void onInterstitialStartLoad() {
    if (mListener != null) {
      mListener.onAdStartLoad(DGAdType.Interstitial, "Self");
    }
  }

  @Override
  public void onInterstitialLoaded(DGAdInterstitialAdapter adapter) {
    DGAdLog.v("onInterstitialLoaded:%s", adapter.getPlatformId());
    // The adapter enters the cache before the listener hears of the load, so a show triggered by
    // that callback can pop it.
    getCacheMgr().onAdLoaded(adapter);
    if (mListener != null) {
      mListener.onPlacementLoaded(this, adapter.getAdInfo());
    }
  }

  @Override
  public void onInterstitialFailed(DGAdInterstitialAdapter adapter, DGAdErrorCode errorCode) {
    DGAdLog.v("onInterstitialFailed:%s", adapter.getPlatformId());
    // Failures go only to the cache manager; the placement listener is not told.
    getCacheMgr().onAdFailedToLoad(adapter, errorCode);
  }

  @Override
  public void onInterstitialShown(DGAdInterstitialAdapter adapter) {
    DGAdLog.v("onInterstitialShown:%s", adapter.getPlatformId());
    // The placement token is stamped on the adapter's info before the listener sees it.
    adapter.getAdInfo().setToken(getToken());
    if (mListener != null) {
      mListener.onPlacementDisplayed(this, adapter.getAdInfo());
    }
  }

  @Override
  public void onInterstitialClicked(DGAdInterstitialAdapter adapter) {
    DGAdLog.v("onInterstitialClicked:%s", adapter.getPlatformId());

    mClicked = true;
    if (mListener != null) {
      mListener.onPlacementClicked(this, adapter.getAdInfo());
    }
  }

  @Override
  public void onLeaveApplication(DGAdInterstitialAdapter adapter) {
    DGAdLog.v("onLeaveApplication:%s", adapter.getPlatformId());
  }

  @Override
  public void onInterstitialDismissed(DGAdInterstitialAdapter adapter) {
    DGAdLog.v("onInterstitialDismissed:%s", adapter.getPlatformId());
    // Dismissing a subscription adapter refreshes both the interstitial and rewarded caches in
    // DGAdCacheDataBase.
    if (adapter.isSubs()) {
      DGAdCacheDataBase.getInstance().refresh(DGAdType.Interstitial);
      DGAdCacheDataBase.getInstance().refresh(DGAdType.RewardedVideo);
    }
    if (mListener != null) {
      mListener.onPlacementHidden(this, adapter.getAdInfo());
    }
    setCurrentAdapter(null);
  }

  @Override
  public void onInterstitialExpired(DGAdInterstitialAdapter adapter) {
    DGAdLog.v("onInterstitialExpired:%s", adapter.getPlatformId());
    // Expiry is handed to the cache manager, which owns the cached adapter.
    getCacheMgr().onCacheExpired(adapter);
  }

  @Override
  public void onRevenuePaid(DGAdInterstitialAdapter adapter) {
    adapter.getAdInfo().setToken(getToken());
    if (mListener != null) {
      mListener.onPlacementRevenuePaid(this, adapter.getAdInfo());
    }
  }

  /**************************** Ad Event Listener ****************************/

  @Override
  public void onAdStartLoad(DGAdType adType) {
    if (mListener != null) {
      mListener.onAdStartLoad(adType, "Max");
    }
  }

  @Override
  public void onAdLoaded(DGAdMaxAd dgAdMaxAd) {
    DGAdMaxAdAdapter adapter = dgAdMaxAd.getAdapter();
    // A success restarts the next round at index 0, the regular unit, and the backoff at its start.
    cleanCursor();
    mRetryAttempt = 0;

    com.melteno.googlead.common.utils.DGAdLog.INSTANCE.d("DGAdInterstitialPlacement", "插屏 : " + dgAdMaxAd.getMaxAd().getNetworkName());

    // 已成功加载
    DGAdCacheDataBase.getInstance().pushCache(adapter);
    // Revenue fields go back to defaults here, and the load report below is built from whatever
    // they hold at this moment.
    MaxAd maxAd = dgAdMaxAd.getMaxAd();
    revenueValue = 0.0;
    revenueCurrency = "USD";
    revenueSource = "Max";
    String networkName = maxAd.getNetworkName();
    // For an AdMob fill, reach the underlying AdMob interstitial and attach this as its paid-event
    // listener; isAdmobAd tells onPaidEvent which source to record.
    if (!TextUtils.isEmpty(networkName) && networkName.toLowerCase().contains("admob")) { // Admob聚合时
      DGAdLog.d("DGAdInterstitialPlacement admob插屏价格:%s", dgAdMaxAd.getAdapter().getFloorEcpm());
      InterstitialAd admobInterstitial = AdmobHelper.getInterstitialAd(maxAd);
      isAdmobAd = true;
      admobInterstitial.setOnPaidEventListener(this);
    }

    // Ad Manager uses a separate check on the lowercased network name, and its helper first
    // resolves the MAX adapter before the ad.
    if (!TextUtils.isEmpty(networkName) && networkName.toLowerCase().contains("ad manager")) { // Google Ad Manager聚合时
      DGAdLog.d("DGAdInterstitialPlacement google插屏价格:%s", dgAdMaxAd.getAdapter().getFloorEcpm());
      AdManagerInterstitialAd adManagerInterstitial = GoogleAdManagerHelper.getInterstitialAd(GoogleAdManagerHelper.getGamMAXAdapter(maxAd));
      isAdmobAd = false;
      adManagerInterstitial.setOnPaidEventListener(this);
    }

    if (mListener != null) {
      // The AB test callback sits inside the listener check here, unlike in onAdLoadFailed.
      DGAdInfo dgAdInfo = DGAdInfoBuilder.build(dgAdMaxAd.getMaxAd(), getToken(), null, revenueValue, revenueCurrency, revenueSource);
      mListener.onPlacementLoaded(this, dgAdInfo);
      DGAdHandler.INSTANCE.getAdABTestListener().onABTestCallback(dgAdInfo);
    }
  }

  @Override
  public void onAdDisplayed(DGAdMaxAd dgAdMaxAd) {
    if (mListener != null) {
      DGAdInfo dgAdInfo =
          DGAdInfoBuilder.build(dgAdMaxAd.getMaxAd(), getToken(), dgAdMaxAd.getTransactionId(), revenueValue, revenueCurrency, revenueSource);
      mListener.onPlacementDisplayed(this, dgAdInfo);
    }
  }

  @Override
  public void onAdHidden(DGAdMaxAd dgAdMaxAd) {
    if (mListener != null) {
      DGAdInfo dgAdInfo =
          DGAdInfoBuilder.build(dgAdMaxAd.getMaxAd(), getToken(), dgAdMaxAd.getTransactionId(), revenueValue, revenueCurrency, revenueSource);
      mListener.onPlacementHidden(this, dgAdInfo);
    }

    // After a load the cursor is 0, so the reload after a hide starts again with the regular unit.
    if (!isControlSelf) {
      maxAdList.get(fetchCursor()).loadAd(DGAdUtils.getActivity());
    }
    setCurrentAdapter(null);
  }

  @Override
  public void onAdClicked(DGAdMaxAd dgAdMaxAd) {
    if (mListener != null) {
      DGAdInfo dgAdInfo =
          DGAdInfoBuilder.build(dgAdMaxAd.getMaxAd(), getToken(), dgAdMaxAd.getTransactionId(), revenueValue, revenueCurrency, revenueSource);
      mListener.onPlacementClicked(this, dgAdInfo);
    }
  }

  @Override
  public void onAdLoadFailed(String adUnitId, MaxError error) {
    DGAdInfo adInfo;
    // The waterfall's test name fills the info when present; otherwise name and unit are passed as
    // null.
    if (error.getWaterfall() != null) {
      adInfo = DGAdInfoBuilder.build(error.getWaterfall().getTestName(), adUnitId, DGAdType.Interstitial);
    } else {
      adInfo = DGAdInfoBuilder.build(null, null, DGAdType.Interstitial);
    }

    DGAdHandler.INSTANCE.getAdABTestListener().onABTestCallback(adInfo);

    if (mListener != null) {
      mListener.onPlacementLoadFailed(this, adInfo);
    }

    if (!isControlSelf) {
      // The delay is computed now, while fetchCursor runs only when the task fires; the
      // no-argument Handler binds to the looper of the thread delivering this callback.
      long millis = fetchDelayMillis();
      new Handler().postDelayed(() -> {
        maxAdList.get(fetchCursor()).loadAd(DGAdUtils.getActivity());
      }, millis);
    }
  }

  @Override
  public void onAdDisplayFailed(DGAdMaxAd dgAdMaxAd, MaxError error) {
    // A display failure is treated as a hide: the listener gets onPlacementHidden and, when
    // isControlSelf is false, the next unit is loaded.
    this.onAdHidden(dgAdMaxAd);
  }

  @Override
  public void onRevenuePaid(DGAdMaxAd dgAdMaxAd) {
    if (mListener != null) {
      // The DGAdInfo is built inside the task, so the revenue fields are read 500 ms later on the
      // main thread and include any onPaidEvent that arrived in between.
      DGAdHandler.INSTANCE.postInMain(() -> {
        DGAdInfo dgAdInfo = DGAdInfoBuilder.build(
            dgAdMaxAd.getMaxAd(),
            getToken(),
            dgAdMaxAd.getTransactionId(),
            revenueValue,
            revenueCurrency,
            revenueSource
        );
        mListener.onPlacementRevenuePaid(DGAdInterstitialPlacement.this, dgAdInfo);
      }, 500L);
    }
  }

  @Override
  public void onPaidEvent(AdValue adValue) {
    // valueMicros is divided by 1000, so a value of 2500 is stored as 2.5.
    revenueValue = adValue.getValueMicros() / 1000D;
    revenueCurrency = adValue.getCurrencyCode();
    if (isAdmobAd) {
      revenueSource = DGAdRevenueSource.Admob.name();
    } else {
      revenueSource = DGAdRevenueSource.GoogleAdManager.name();
    }
    DGAdLog.d("DGAdInterstitialPlacement 真实插屏价格:%s", revenueValue);
  }
}
