/*
 * Wraps an AppLovin MAX rewarded ad for one unit id, optionally fetching an Amazon bid first, and
 * forwards load, display, hide, click, revenue and reward callbacks to a
 * DGAdMaxRewardedVideo.Listener. loadAd(Activity) obtains the MaxRewardedAd once and then
 * delegates to the private loadAd(), which skips the request when an ad is loaded, loading or
 * ready, and defers it while paused until resume(). With isAutoLoad, a hide or display failure
 * triggers a reload, and a load failure schedules a retry after a configured or exponential delay.
 * showAd resets isLoaded so that reloading can happen after the ad is shown.
 */
package com.melteno.tactic.owl.base.max;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdResponse;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.melteno.amazonadapter.AmazonHelper;
import com.melteno.googlead.common.model.DGAdType;
import com.melteno.googlead.common.model.DataTransferStation;
import com.melteno.googlead.common.utils.DGAdLog;

import java.util.concurrent.TimeUnit;

public class DGAdMaxRewardedVideo extends DGAdMaxAd implements MaxRewardedAdListener, MaxAdRevenueListener {

    /**
     * Adds the reward lifecycle to the base listener; each method receives this wrapper, not the
     * raw MaxAd.
     */
    public interface Listener extends DGAdMaxAd.Listener {
        void onRewardedVideoStarted(DGAdMaxAd maxAd);

        void onRewardedVideoCompleted(DGAdMaxAd maxAd);

        /**
         * The MaxReward from MAX is passed on unchanged alongside the wrapper.
         */
        void onUserRewarded(DGAdMaxAd maxAd, MaxReward reward);

    }

    private MaxRewardedAd rewardedAd;
    private DGAdMaxRewardedVideo.Listener listener;

    /**
     * True from onAdLoaded until showAd; while set, no new load is issued.
     */
    private boolean isLoaded = false;
    /**
     * Guards against a second request while one is in flight; it is cleared only in the loaded or
     * failed callback.
     */
    private boolean isLoading = false;

    /**
     * Set when a load is attempted during pause; resume() consumes it and loads once.
     */
    private boolean isLoadAdPaused = false;

    /**
     * Number of failures since the last success; it selects the retry delay and is reset in
     * onAdLoaded.
     */
    private int retryAttempt = 0;
    /**
     * Without auto load, failures and closures leave the ad unloaded until loadAd(Activity) is
     * called again.
     */
    private boolean isAutoLoad;

    public DGAdMaxRewardedVideo(String unitId, String amazonId, double price, boolean isAutoLoad, DGAdMaxRewardedVideo.Listener listener) {
        super(unitId, amazonId, price);
        this.listener = listener;
        this.isAutoLoad = isAutoLoad;
    }

    /*激励视频是否有缓存可以显示*/
    @Override
    public boolean hasCached() {
        return (null != rewardedAd) && rewardedAd.isReady();
    }

    /*激励视频显示*/
    @Override
    public void showAd() {
        // A call without a ready ad is ignored silently; the listener gets no event.
        if (hasCached()) {
            // Cleared before showing, because onAdHidden's reload would otherwise return at the
            // isLoaded check.
            isLoaded = false;
            rewardedAd.showAd();
        }
    }

    @Override
    public void loadAd(Activity activity) {
        // A debug-only switch that, when isCloseMaxChannel is true, stops this ad from loading at
        // all.
        if (DataTransferStation.getSettings().isDebuggerEnabled()) {
            final boolean isCloseMaxChannel = DataTransferStation.INSTANCE.getDebugSettings().optBoolean("isCloseMaxChannel", false);
            if (isCloseMaxChannel) {
                return;
            }
        }
        // After the first call, only the private load runs; no new Amazon bid is fetched.
        if (null != rewardedAd) {
            loadAd();
            return;
        }

        DGAdLog.INSTANCE.d("DGAdMaxRewardedVideo", "Max 激励开始请求 id:" + unitId);
        // The ad comes from MaxRewardedAd.getInstance rather than a constructor; the listeners are
        // then attached to it.
        rewardedAd = MaxRewardedAd.getInstance(unitId, activity);
        rewardedAd.setListener(this);
        rewardedAd.setRevenueListener(this);

        if (TextUtils.isEmpty(amazonUnitId)) {
            loadAd();
            return;
        }
        try {
            // The Amazon request takes no video-format flag here; either result is stored as a
            // local extra before the MAX load starts.
            AmazonHelper.INSTANCE.loadAmazonRewardAd(amazonUnitId, new AmazonHelper.AmazonCallback() {
                @Override
                public void onSuccess(DTBAdResponse response) {
                    rewardedAd.setLocalExtraParameter("amazon_ad_response", response);
                    DGAdMaxRewardedVideo.this.loadAd();
                }

                @Override
                public void onFailure(AdError adError) {
                    rewardedAd.setLocalExtraParameter("amazon_ad_error", adError);
                    DGAdMaxRewardedVideo.this.loadAd();
                }
            });
        } catch (Exception e) {
            // Loading proceeds despite the Amazon exception; the debug build then surfaces it as
            // an IllegalArgumentException.
            loadAd();
            if (DataTransferStation.getSettings().isDebuggerEnabled()) {
                throw new IllegalArgumentException(e);
            }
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
        // Only a load deferred during pause is retried here; otherwise resume starts nothing.
        if (isLoadAdPaused) {
            isLoadAdPaused = false;
            com.melteno.tactic.owl.base.common.DGAdLog.d("DGAdMaxRewardedVideo loadAd resume!");
            loadAd();
        }
    }

    private void loadAd() {
        if (isLoaded) {
            return;
        }
        if (isLoading) {
            return;
        }
        // Covers a cached ad even when isLoaded was cleared, so show-ready ads are not requested
        // twice.
        if (rewardedAd.isReady()) {
            return;
        }
        if (isPaused()) {
            // Remembered for resume() instead of loading in the background.
            isLoadAdPaused = true;
            com.melteno.tactic.owl.base.common.DGAdLog.d("DGAdMaxRewardedVideo loadAd pause!");
            return;
        }
        com.melteno.tactic.owl.base.common.DGAdLog.d("DGAdMaxRewardedVideo loadAd...");
        if (null != listener) {
            listener.onAdStartLoad(DGAdType.RewardedVideo);
        }
        // Flag set ahead of the SDK call, so calls made before the callback return early.
        isLoading = true;
        rewardedAd.loadAd();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        // The MaxAd is kept before notifying, so the listener can read it through this wrapper.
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
        // 激励视频隐藏后，再开始加载新的广告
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
        isLoading = false;
        // Counted before the delay is computed: the first failure is attempt 1.
        retryAttempt++;
        if (null != listener) {
            listener.onAdLoadFailed(adUnitId, error);
        }
        if (isAutoLoad) {
            long delayMillis;
            if (getIntervals().length > 0) {
                // Interval values are seconds and the list's last entry repeats. With {3, 20},
                // attempt 1 waits 3 s and attempts 2 and later wait 20 s.
                int index = Math.min(retryAttempt - 1, getIntervals().length - 1);
                delayMillis = TimeUnit.SECONDS.toMillis(getIntervals()[index]);
            } else {
                // 指数退避，最少 6 秒，最多 64 秒
                double retryDelay = Math.max(6, Math.pow(2, Math.min(6, retryAttempt)));
                delayMillis = TimeUnit.SECONDS.toMillis((long) retryDelay);
            }
            DGAdLog.INSTANCE.d("DGAdMaxRewardedVideo", "延迟时间" + delayMillis);
            // The retry is posted to the current thread's Looper and re-enters the guarded loadAd,
            // so it does nothing if an ad is already loading or ready.
            new Handler().postDelayed(this::loadAd, delayMillis);
        }
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        if (null != listener) {
            listener.onAdDisplayFailed(this, error);
        }
        // 激励视频播放失败后，再开始加载新的广告
        if (isAutoLoad) {
            // Reloading after a display failure is attempted only if the ad isn't still ready and
            // isLoaded was reset by showAd.
            loadAd();
        }
    }


    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        if (null != listener) {
            // Forwarded only when a listener is set; it carries this wrapper so callers can reach
            // the stored MaxAd.
            listener.onRewardedVideoStarted(this);
        }
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        if (null != listener) {
            listener.onRewardedVideoCompleted(this);
        }
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        if (null != listener) {
            listener.onUserRewarded(this, reward);
        }
    }

    @Override
    public void onAdRevenuePaid(MaxAd ad) {
        if (null != listener) {
            listener.onRevenuePaid(this);
        }
    }

}
