/*
 * Wraps an AppLovin MAX interstitial for one unit id, optionally fetching an Amazon bid first, and
 * forwards MAX load, display, click, hide and revenue callbacks to a DGAdMaxAd.Listener.
 * loadAd(Activity) creates the MaxInterstitialAd on the first call and then hands off to the
 * private loadAd(), which is gated by the isLoaded and isLoading flags, ad readiness and the pause
 * state. With isAutoLoad set, a hide or display failure starts a new load, and a load failure
 * schedules a delayed retry. showAd clears isLoaded so that the next reload can pass the guard.
 */
package com.melteno.tactic.owl.base.max;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.melteno.amazonadapter.AmazonHelper;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdLog;

import java.util.concurrent.TimeUnit;

/**
 * Implements both MAX listener interfaces itself, so the same object is registered as the listener
 * and the revenue listener on the ad it creates.
 */
@SuppressWarnings("ALL")
public class DGAdMaxInterstitial extends DGAdMaxAd implements MaxAdListener, MaxAdRevenueListener {
    private MaxInterstitialAd interstitialAd;

    /**
     * May be null; every forwarding callback checks it before use.
     */
    private DGAdMaxAd.Listener listener;

    /**
     * Counts consecutive load failures: onAdLoadFailed increments it and onAdLoaded resets it to
     * 0. It chooses the retry delay.
     */
    private int retryAttempt = 0;

    /**
     * Used only for the Amazon request; the MAX load ignores it.
     */
    private boolean isVideoFormat;

    /**
     * Set by onAdLoaded and cleared only in showAd; while it is true, the private loadAd returns
     * without requesting.
     */
    private boolean isLoaded = false;
    /**
     * True from interstitialAd.loadAd() until the loaded or failed callback, so overlapping
     * requests are rejected.
     */
    private boolean isLoading = false;
    /**
     * When false, nothing reloads after a hide, a display failure or a load failure; the caller
     * must call loadAd(Activity) again.
     */
    private final boolean isAutoLoad;

    /**
     * Records a load that was skipped while paused, so resume() replays it exactly once.
     */
    private boolean isLoadAdPaused = false;

    public DGAdMaxInterstitial(String unitId, String amazonId, boolean isVideoFormat, double price, boolean isAutoLoad, DGAdMaxAd.Listener listener) {
        super(unitId, amazonId, price);
        this.listener = listener;
        this.isVideoFormat = isVideoFormat;
        this.isAutoLoad = isAutoLoad;
    }

    /*插屏是否有缓存可以显示*/
    @Override
    public boolean hasCached() {
        return (null != interstitialAd) && interstitialAd.isReady();
    }

    /*显示*/
    @Override
    public void showAd() {
        // Does nothing when no ad is ready, so calling it early is harmless.
        if (hasCached()) {
            // Cleared before showing so that the auto reload in onAdHidden is not blocked by the
            // isLoaded guard.
            isLoaded = false;
            interstitialAd.showAd();
        }
    }

    /*暂停*/
    @Override
    public void pause() {
        super.pause();
    }

    /*继续*/
    @Override
    public void resume() {
        super.resume();
        // resume() only replays a load that was deferred by pause; resuming without one starts no
        // request.
        if (isLoadAdPaused) {
            isLoadAdPaused = false;
            com.melteno.tactic.owl.base.common.DGAdLog.d("DGAdMaxInterstitial loadAd resume!");
            loadAd();
        }
    }

    @Override
    public void loadAd(Activity activity) {
        // In debug mode, the debug setting isCloseMaxChannel turns off all MAX loading for this
        // ad.
        if (DataTransferStation.getSettings().isDebuggerEnabled()) {
            final boolean isCloseMaxChannel = DataTransferStation.INSTANCE.getDebugSettings().optBoolean("isCloseMaxChannel", false);
            if (isCloseMaxChannel) {
                return;
            }
        }
        // On later calls the existing ad object is reused, and the Amazon step and the Activity
        // argument are skipped.
        if (null != interstitialAd) {
            loadAd();
            return;
        }
        DGAdLog.INSTANCE.d("DGAdMaxInterstitial", "Max 插屏开始请求 id:" + unitId);
        interstitialAd = new MaxInterstitialAd(unitId, activity);
        interstitialAd.setListener(this);
        interstitialAd.setRevenueListener(this);

        if (TextUtils.isEmpty(amazonUnitId)) {
            loadAd();
            return;
        }
        try {
            // Both callbacks attach the Amazon outcome to the MAX ad under their own key before
            // loading, so the MAX request goes ahead whether the bid succeeded or failed.
            AmazonHelper.INSTANCE.loadAmazonInterstitialAd(amazonUnitId, isVideoFormat, new AmazonHelper.AmazonCallback() {
                @Override
                public void onSuccess(DTBAdResponse response) {
                    interstitialAd.setLocalExtraParameter("amazon_ad_response", response);
                    DGAdMaxInterstitial.this.loadAd();
                }

                @Override
                public void onFailure(AdError adError) {
                    interstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                    DGAdMaxInterstitial.this.loadAd();
                }
            });
        } catch (Exception e) {
            // The MAX load still starts if the Amazon call throws; in debug mode the exception is
            // then rethrown, wrapped.
            loadAd();
            if (DataTransferStation.getSettings().isDebuggerEnabled()) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    private void loadAd() {
        if (isLoaded) {
            return;
        }
        if (isLoading) {
            return;
        }
        // Also catches an ad that is ready while isLoaded is false, which avoids a second request
        // for a cached ad.
        if (interstitialAd.isReady()) {
            return;
        }
        if (isPaused()) {
            // The load is deferred rather than dropped; resume() picks it up through
            // isLoadAdPaused.
            isLoadAdPaused = true;
            com.melteno.tactic.owl.base.common.DGAdLog.d("DGAdMaxInterstitial loadAd pause!");
            return;
        }
        com.melteno.tactic.owl.base.common.DGAdLog.d("DGAdMaxInterstitial loadAd...");
        if (null != listener) {
            listener.onAdStartLoad(DGAdType.Interstitial);
        }
        // Set before the SDK call so that any loadAd entered before a callback arrives is
        // rejected.
        isLoading = true;
        interstitialAd.loadAd();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // The loaded MaxAd is stored before the listener receives this wrapper.
        setMaxAd(ad);
        isLoaded = true;
        isLoading = false;
        retryAttempt = 0;
        if (null != listener) {
            listener.onAdLoaded(this);
        }
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        if (null != listener) {
            listener.onAdDisplayed(this);
        }
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        if (null != listener) {
            listener.onAdHidden(this);
        }
        // 插屏广告隐藏后，再开始加载新的广告
        if (isAutoLoad) {
            loadAd();
        }
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        if (null != listener) {
            listener.onAdClicked(this);
        }
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        // 插屏广告加载失败 重新间隔请求
        isLoading = false;
        // Incremented first, so the first failure uses retryAttempt 1.
        retryAttempt++;
        if (null != listener) {
            listener.onAdLoadFailed(adUnitId, error);
        }
        if (isAutoLoad) {
            long delayMillis;
            if (getIntervals().length > 0) {
                // Configured intervals are in seconds and the last one repeats. With {5, 10, 30},
                // attempt 1 waits 5 s, attempt 2 waits 10 s, and attempt 4 clamps to index 2,
                // giving 30 s.
                int index = Math.min(retryAttempt - 1, getIntervals().length - 1);
                delayMillis = TimeUnit.SECONDS.toMillis(getIntervals()[index]);
            } else {
                // 指数退避，最少 6 秒，最多 64 秒
                double retryDelay = Math.max(6, Math.pow(2, Math.min(6, retryAttempt)));
                delayMillis = TimeUnit.SECONDS.toMillis((long) retryDelay);
            }
            DGAdLog.INSTANCE.d("DGAdMaxInterstitial", "延迟时间" + delayMillis);
            // The Handler uses the calling thread's Looper. The retry goes through the same
            // guards, so it is skipped if a load began or an ad became ready in the meantime.
            new Handler().postDelayed(this::loadAd, delayMillis);
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        if (null != listener) {
            listener.onAdDisplayFailed(this, error);
        }
        // 插屏广告播放失败后，再开始加载新的广告
        if (isAutoLoad) {
            loadAd();
        }
    }


    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        if (null != listener) {
            listener.onRevenuePaid(this);
        }
    }
}
