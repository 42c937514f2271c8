/*
 * Coordinates a one-time A/B test request with the start of monetization ad setup. prepare creates
 * a single shared instance, and init then sets up the test API and registers a login listener. The
 * request is sent at most once, only after init and only when both an account id and an
 * attribution network are cached; init, the login callback and attribution updates each retry it.
 * Separately, onIpReady stores a callback and starts a wait that polls every 500 ms for the test
 * config. The callback is called at most once with an ins id resolved from that config, or from an
 * empty config after 10 s. All monetization wait state is read and written only in tasks posted
 * through DGAdHandler.postInMain.
 */
package com.ixnotia.android.unity;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.melteno.analytics.thinkingdata.TALabel;
import com.melteno.analytics.thinkingdata.ThinkingData;
import com.melteno.analytics.thinkingdata.ThinkingDataLoginHandler;
import com.melteno.common.DGLog;
import com.melteno.engage.te.domain.ABTestHelper;
import com.melteno.googlead.common.utils.DGAdHandler;
import com.melteno.teadapter.GriffinTEHelper;
import com.unity.melteno.UnityAdjust;
import com.unity.melteno.UnityGame;
import com.unity.melteno.UnitySta;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

final class AdAbTestCoordinator {
    /**
     * canInitMonetizationAd is checked on every attempt; if it returns false, the callback is
     * dropped and the wait ends without onReadyToInitAd being called.
     */
    interface MonetizationAdInitCallback {
        boolean canInitMonetizationAd();

        void onReadyToInitAd(String insId);
    }

    /**
     * These wait states only stop the same waiting log line from repeating on every poll.
     */
    private static final int MONETIZATION_WAIT_STATE_IDLE = 0;

    private static final int MONETIZATION_WAIT_STATE_REQUEST_CONDITIONS = 1;

    private static final int MONETIZATION_WAIT_STATE_CONFIG = 2;

    private static final String TAG = "AdAbTestCoordinator";

    private static final long MONETIZATION_CONFIG_POLL_INTERVAL_MS = 500L;

    /**
     * Measured from the last onIpReady; at a 500 ms poll interval this allows about 20 checks
     * before the fallback.
     */
    private static final long MONETIZATION_MAX_WAIT_MS = 10_000L;

    private static final long DEFAULT_TIMEOUT_SECONDS = 10L;

    private static final String[] AB_TEST_KEYS = {
            "ad_config_monetization_tpl"
    };

    /**
     * Volatile so the unlocked null check in prepare and getInstance sees a fully built instance.
     */
    private static volatile AdAbTestCoordinator instance;

    private final Context appContext;

    private final boolean isDebug;

    private final String versionName;

    private final String teAppId;

    private final String teAppKey;

    private final String teKeyNumber;

    /**
     * Set through compareAndSet so that the login callback and an attribution update arriving
     * together still send only one request.
     */
    private final AtomicBoolean isABTestRequested = new AtomicBoolean(false);

    private volatile boolean isInitialized;

    /**
     * These caches never go back to empty, because the update methods ignore empty reads.
     */
    private volatile String cachedAttrNetwork = "";

    private volatile String cachedAccountId = "";

    private boolean isMonetizationIpReady;

    /**
     * Once true, every later attempt returns at once, so onReadyToInitAd runs at most once per
     * coordinator.
     */
    private boolean isMonetizationAdInitialized;

    private long monetizationWaitStartMs;

    private int monetizationWaitState = MONETIZATION_WAIT_STATE_IDLE;

    private MonetizationAdInitCallback monetizationAdInitCallback;

    /**
     * Keeps at most one poll runnable queued at a time.
     */
    private boolean isMonetizationPollScheduled;

    private final Runnable monetizationConfigPollRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared before the retry so that the retry can queue the next poll.
            isMonetizationPollScheduled = false;
            tryInitMonetizationAd();
        }
    };

    private final ThinkingDataLoginHandler thinkingDataLoginHandler = new ThinkingDataLoginHandler() {
        @Override
        public void onAccountId(String accountId) {
            if (!TextUtils.isEmpty(accountId)) {
                cachedAccountId = accountId;
                DGLog.d(TAG, "onAccountId ready length=" + accountId.length());
            }
            // Retried even when the id is empty, because tryRequestABTest reads the account id
            // from ThinkingData again.
            tryRequestABTest();
            postTryInitMonetizationAd();
        }

        @Override
        public void onLoggedIn(String account) {
        }

        @Override
        public void onLoggedOut() {
        }
    };

    private AdAbTestCoordinator(
            Context context,
            boolean isDebug,
            String versionName,
            String teAppId,
            String teAppKey,
            String teKeyNumber
    ) {
        // Only the application context is kept, since the singleton lives for the whole process.
        appContext = context.getApplicationContext();
        this.isDebug = isDebug;
        this.versionName = versionName;
        this.teAppId = teAppId;
        this.teAppKey = teAppKey;
        this.teKeyNumber = teKeyNumber;
    }

    static void prepare(
            Context context,
            boolean isDebug,
            String versionName,
            String teAppId,
            String teAppKey,
            String teKeyNumber
    ) {
        // Fast path. The check is repeated under the lock so that two racing calls build only one
        // instance; arguments from any later call are ignored.
        if (instance != null) {
            return;
        }
        synchronized (AdAbTestCoordinator.class) {
            if (instance == null) {
                instance = new AdAbTestCoordinator(
                        context,
                        isDebug,
                        versionName,
                        teAppId,
                        teAppKey,
                        teKeyNumber
                );
                DGLog.d(TAG, "prepare create singleton version=" + versionName + ", debug=" + isDebug);
            }
        }
    }

    /**
     * Throws until prepare has run.
     */
    static AdAbTestCoordinator getInstance() {
        if (instance == null) {
            throw new IllegalStateException("AdAbTestCoordinator is not prepared");
        }
        return instance;
    }

    void init() {
        DGLog.d(TAG, "initTEApi appId=" + teAppId + ", keyNumber=" + teKeyNumber);
        ABTestHelper.initTEApi(
                teAppId,
                teAppKey,
                teKeyNumber,
                DEFAULT_TIMEOUT_SECONDS,
                isDebug
        );
        // The listener is registered before the user is enabled, so the onAccountId callback can
        // drive the deferred request.
        ThinkingData.sharedInstance(TALabel.DEFAULT).addLoginEvent(thinkingDataLoginHandler);
        ThinkingData.sharedInstance(TALabel.DEFAULT).userEnable(true);
        isInitialized = true;
        DGLog.d(TAG, "init completed");
        tryRequestABTest();
        postTryInitMonetizationAd();
    }

    /**
     * When attribution arrives before init, only the cache is refreshed, and the request waits for
     * init to retry it.
     */
    void onAttributionUpdated() {
        updateCachedAttrNetwork();
        DGLog.d(TAG, "onAttributionUpdated attrNetwork=" + cachedAttrNetwork);
        if (isInitialized) {
            tryRequestABTest();
        }
        postTryInitMonetizationAd();
    }

    void onIpReady(MonetizationAdInitCallback callback) {
        // Posted so that the callback and the wait fields change on the same handler that runs the
        // polling.
        DGAdHandler.INSTANCE.postInMain(() -> {
            monetizationAdInitCallback = callback;
            isMonetizationIpReady = true;
            monetizationWaitState = MONETIZATION_WAIT_STATE_IDLE;
            // The 10 s timeout window starts here; an earlier config check does not count toward
            // it.
            monetizationWaitStartMs = SystemClock.elapsedRealtime();
            DGLog.d(TAG, "onIpReady start monetization wait");
            tryInitMonetizationAd();
        });
    }

    private void updateCachedAttrNetwork() {
        String attrNetwork = UnityAdjust.adjustGetAttrNetwork();
        if (!TextUtils.isEmpty(attrNetwork)) {
            cachedAttrNetwork = attrNetwork;
        }
    }

    private void updateCachedAccountId() {
        String accountId = ThinkingData.sharedInstance(TALabel.DEFAULT).getAccountId();
        if (!TextUtils.isEmpty(accountId)) {
            cachedAccountId = accountId;
        }
    }

    private void tryRequestABTest() {
        // Early exit before querying Adjust and ThinkingData.
        if (!isInitialized || isABTestRequested.get()) {
            return;
        }
        updateCachedAttrNetwork();
        updateCachedAccountId();
        String attrNetwork = cachedAttrNetwork;
        String accountId = cachedAccountId;
        if (TextUtils.isEmpty(accountId) || TextUtils.isEmpty(attrNetwork)) {
            DGLog.d(TAG, "tryRequestABTest waiting accountIdReady=" + !TextUtils.isEmpty(accountId)
                    + ", attrNetworkReady=" + !TextUtils.isEmpty(attrNetwork));
            return;
        }
        // Second check: two threads can both pass the first get, but only the one that flips the
        // flag sends the request.
        if (!isABTestRequested.compareAndSet(false, true)) {
            return;
        }
        // Level and day counts are pushed to ABTestHelper just before the request goes out.
        syncTEActivateData();
        requestABTest(accountId, attrNetwork);
        // The config may now arrive sooner, so a main-thread check is queued.
        postTryInitMonetizationAd();
    }

    private void syncTEActivateData() {
        // Negative counts are clamped to 0.
        int level = Math.max(0, UnityGame.getVictoryCount());
        int cohortDays = Math.max(0, UnitySta.getAppOpenDays());
        int activeDays = Math.max(0, UnitySta.getAppTotalDays());
        ABTestHelper.setLevel(level);
        ABTestHelper.setCohortDays(cohortDays);
        ABTestHelper.setActiveDays(activeDays);
        DGLog.d(TAG, "syncTEActivateData level=" + level
                + ", cohortDays=" + cohortDays
                + ", activeDays=" + activeDays);
    }

    private void requestABTest(String accountId, String attrNetwork) {
        JSONObject params = new JSONObject();
        // Any JSONException is ignored, and whatever fields were added before it are still sent.
        // adNetwork and media_source both carry the attribution network.
        try {
            params.put("bundleId", appContext.getPackageName());
            params.put("adNetwork", attrNetwork);
            params.put("countryCode", UnitySta.getCountryCode());
            params.put("appVersion", versionName);
            params.put("media_source", attrNetwork);
        } catch (JSONException ignore) {
        }
        String extra = String.valueOf(params);
        DGLog.d(TAG, "requestABTest keys=" + Arrays.toString(AB_TEST_KEYS)
                + ", accountId=" + accountId
                + ", params=" + extra);
        ABTestHelper.requestABTest(AB_TEST_KEYS, accountId, extra);
    }

    private void postTryInitMonetizationAd() {
        DGAdHandler.INSTANCE.postInMain(this::tryInitMonetizationAd);
    }

    /**
     * Checks run in this order: not ready or already done, then callback validity, then config
     * present, then timeout, otherwise poll again. For example, with onIpReady at 0 ms and a
     * config appearing at 1 700 ms, polling alone misses at 0, 500, 1 000 and 1 500 ms and
     * dispatches at about 2 000 ms.
     */
    private void tryInitMonetizationAd() {
        if (!isMonetizationIpReady || isMonetizationAdInitialized) {
            return;
        }

        MonetizationAdInitCallback callback = monetizationAdInitCallback;
        if (callback == null || !callback.canInitMonetizationAd()) {
            // The callback is cleared, so every later attempt also lands here until onIpReady
            // supplies a new one.
            monetizationAdInitCallback = null;
            monetizationWaitState = MONETIZATION_WAIT_STATE_IDLE;
            DGLog.d(TAG, "tryInitMonetizationAd skip invalid callback");
            cancelMonetizationPolling();
            return;
        }

        String config = getMonetizationConfig();
        if (!TextUtils.isEmpty(config)) {
            dispatchMonetizationAdInit(callback, config, false);
            return;
        }

        // elapsedRealtime is monotonic, so changes to the wall clock do not affect the timeout.
        long waitedMs = SystemClock.elapsedRealtime() - monetizationWaitStartMs;
        // A wait of exactly 10 000 ms already takes the fallback.
        if (waitedMs >= MONETIZATION_MAX_WAIT_MS) {
            DGLog.d(TAG, "tryInitMonetizationAd timeout waitedMs=" + waitedMs
                    + ", requestSent=" + isABTestRequested.get()
                    + ", accountIdReady=" + !TextUtils.isEmpty(cachedAccountId)
                    + ", attrNetworkReady=" + !TextUtils.isEmpty(cachedAttrNetwork));
            // Falls back with an empty config, so the ins id is resolved from "".
            dispatchMonetizationAdInit(callback, "", true);
            return;
        }

        logMonetizationWaitingState(waitedMs);
        scheduleMonetizationPolling();
    }

    private String getMonetizationConfig() {
        // Only the first key is read for the monetization config.
        return ABTestHelper.getConfigParams(AB_TEST_KEYS[0]);
    }

    private String resolveMonetizationInsId(String config) {
        // Refreshes level and day counts in ABTestHelper right before the ins id is resolved.
        syncTEActivateData();
        String insId = GriffinTEHelper.resolveInsId(config);
        DGLog.d(TAG, "config: " + config);
        DGLog.d(TAG, "insId: " + insId);
        // A null result is mapped to "", so the callback never receives null.
        return insId == null ? "" : insId;
    }

    private void dispatchMonetizationAdInit(
            MonetizationAdInitCallback callback,
            String config,
            boolean timeoutFallback
    ) {
        // State is finalized before the callback runs, so any attempt the callback triggers hits
        // the done flag and returns.
        isMonetizationAdInitialized = true;
        monetizationAdInitCallback = null;
        monetizationWaitState = MONETIZATION_WAIT_STATE_IDLE;
        cancelMonetizationPolling();
        long waitedMs = SystemClock.elapsedRealtime() - monetizationWaitStartMs;
        String insId = resolveMonetizationInsId(config);
        DGLog.d(TAG, "dispatchMonetizationAdInit timeoutFallback=" + timeoutFallback
                + ", waitedMs=" + waitedMs
                + ", hasConfig=" + !TextUtils.isEmpty(config));
        callback.onReadyToInitAd(insId);
    }

    private void logMonetizationWaitingState(long waitedMs) {
        // Example: while the request is unsent, the state is REQUEST_CONDITIONS and is logged
        // once; after the request is sent it moves to CONFIG and is logged once more.
        int nextState = isABTestRequested.get()
                ? MONETIZATION_WAIT_STATE_CONFIG
                : MONETIZATION_WAIT_STATE_REQUEST_CONDITIONS;
        if (monetizationWaitState == nextState) {
            return;
        }
        monetizationWaitState = nextState;
        if (nextState == MONETIZATION_WAIT_STATE_CONFIG) {
            DGLog.d(TAG, "tryInitMonetizationAd waiting config waitedMs=" + waitedMs
                    + ", requestSent=true");
            return;
        }
        DGLog.d(TAG, "tryInitMonetizationAd waiting requestConditions waitedMs=" + waitedMs
                + ", accountIdReady=" + !TextUtils.isEmpty(cachedAccountId)
                + ", attrNetworkReady=" + !TextUtils.isEmpty(cachedAttrNetwork));
    }

    private void scheduleMonetizationPolling() {
        // A poll is already queued, so another is not added.
        if (isMonetizationPollScheduled) {
            return;
        }
        isMonetizationPollScheduled = true;
        DGAdHandler.INSTANCE.postInMain(monetizationConfigPollRunnable, MONETIZATION_CONFIG_POLL_INTERVAL_MS);
    }

    private void cancelMonetizationPolling() {
        if (!isMonetizationPollScheduled) {
            return;
        }
        // Removes the pending runnable so that no stray poll runs after dispatch or after an
        // invalid callback.
        DGAdHandler.INSTANCE.cancelRunnable(monetizationConfigPollRunnable);
        isMonetizationPollScheduled = false;
    }
}
