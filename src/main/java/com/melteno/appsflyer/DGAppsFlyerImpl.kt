/*
 * Wraps the AppsFlyer SDK behind the DGAFListener interface. Setup depends on a persisted enable
 * flag, and tracking starts only once DMA consent and a customer user id are stored. Events and ad
 * revenue are forwarded with extra parameters, and outgoing events pass through registered
 * DGAFEventListener interceptors before and after they reach AppsFlyerLib. Attribution is kept in
 * three UserPrefs stores: SDK conversion data, server data fetched from the DGAF endpoint in up to
 * three timed attempts, and debug overrides. mergeData layers these into one map for conversion
 * listeners and getConversionData. Logging, consent, user-id and token calls return early until
 * init has run with the enable flag on.
 */
package com.melteno.appsflyer

import android.content.Context
import android.util.Log
import com.appsflyer.AFAdRevenueData
import com.appsflyer.AppsFlyerConsent
import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.MediationNetwork
import com.appsflyer.attribution.AppsFlyerRequestListener
import com.appsflyer.share.CrossPromotionHelper
import com.melteno.appsflyer.api.DGAFRepository
import com.melteno.appsflyer.api.DGAFRequest
import com.melteno.appsflyer.api.DGAFResponse
import com.melteno.common.AppContext
import com.melteno.common.Event
import com.melteno.common.UserPrefs
import com.melteno.httpclient.DGApiCallback
import com.melteno.httpclient.DGRetrofitResponse
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

/**
 * This instance is also the conversion listener handed to AppsFlyerLib.init, so the SDK's
 * attribution callbacks arrive here.
 */
internal class DGAppsFlyerImpl : DGAFListener, AppsFlyerConversionListener {
    private var initialized = false
    private var settings: DGAFSetting? = null
    private var appContext: Context? = null
    /**
     * In-memory copy of the enable flag. getStatus reads it before UserPrefs, so setEnable takes
     * effect before its asynchronous write lands. It is volatile so a value set on one thread is
     * visible to getStatus on another.
     */
    @Volatile
    private var enableStatus: DGAFStatus? = null
    /**
     * Set before the SDK start callback fires, so a second start is ignored even if the first one
     * reports an error.
     */
    private var isStarted = false
    private var eventDataSource: DGAFEventDataSource? = null
    /**
     * When true, onConversionDataSuccess stops scheduling the server attribution request. Attempts
     * that are already scheduled still run, because requestRetryDGAFServerAttr does not check this
     * flag.
     */
    internal var disableRequest = false
    /**
     * Interceptors for every logged event: each one may add or replace parameters before sending
     * and is told the final map afterwards.
     */
    val eventListeners = Event<DGAFEventListener>()
    val conversionListeners = Event<DGAFConversionListener>()

    companion object {
        const val TAG = "DGAppsFlyer"
        // Keys for values persisted through UserPrefs: conversion data, user id, DMA consent,
        // enable flag, debug and server attribution data, and the retry counter.
        private const val CONVERSION_DATA_KEY = "DGAppsFlyer_conversion_data"
        private const val USER_ID = "DGAppsFlyer_user_id"
        private const val DMA_KEY = "DGAppsFlyer_DMA_ConsentStatus"
        private const val ENABLE_KEY = "DGAppsFlyer_Enable"
        private const val DEBUG_DATA_KEY = "DGAppsFlyer_debug_data"
        private const val SERVER_DATA_KEY = "DGAppsFlyer_server_data"
        // Holds the number of the next server attempt. Each finished attempt stores its own number
        // plus one, so once the value reaches 4, requestRetryDGAFServerAttr returns at once in
        // later sessions.
        private const val RETRY_COUNT = "DGAppsFlyer_retry_count"
    }

    override fun init(context: Context, settings: DGAFSetting) {
        if (initialized) return
        // An UnKnown status blocks init as well as Disable. Because initialized stays false, init
        // can be called again successfully after setEnable(true).
        if (getStatus() != DGAFStatus.Enable) {
            return
        }
        // Must be set before setCustomerUserId below, which would otherwise return early on its
        // own initialized check.
        initialized = true
        this.settings = settings
        appContext = context
        val appsFlyerLib = AppsFlyerLib.getInstance()
        settings.customerUserId?.takeIf { it.isNotEmpty() }?.let { setCustomerUserId(it) }
        appsFlyerLib.setDebugLog(settings.enableDebug)
        // Passing this registers onConversionDataSuccess and onConversionDataFail as the SDK's
        // conversion callbacks.
        appsFlyerLib.init(settings.devKey, this, context)
    }

    override fun start(context: Context) {
        start(context, null)
    }

    override fun start() {
        // Uses the current activity when AppContext has one, otherwise AppContext's context.
        start(getContext())
    }

    private fun getContext(): Context {
        val activityContext = AppContext.getInstance().activity
        if (activityContext != null) return activityContext
        return AppContext.getContext()
    }

    /**
     * The handler is called only when the SDK request is actually made: with 0 and an empty
     * message on success, or with the SDK's code and message on error. Every early return leaves
     * it uncalled.
     */
    override fun start(context: Context, handler: ((Int, String) -> Unit)?) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: skip start")
            }
            return
        }
        if (isStarted) return
        // A consent call must have stored DMA_KEY at some point; while the status is UnKnown,
        // start does nothing and can be retried later.
        val dmaStatus = DGAppsFlyer.shared().getDMAConsentStatus()
        if (dmaStatus == DMAStatus.UnKnown) {
            return
        }
        val customerUserId = DGAppsFlyer.shared().getCustomerUserId()
        // Reads the persisted id that setCustomerUserId writes, so start waits until an id has
        // been set while initialized.
        if (customerUserId.isEmpty()) {
            return
        }
        isStarted = true
        this.settings?.let { settings ->
            AppsFlyerLib.getInstance().start(context, settings.devKey, object : AppsFlyerRequestListener {
                override fun onSuccess() {
                    if (settings.enableDebug) {
                        Log.d(TAG, "AppsFlyer start onSuccess")
                    }
                    handler?.invoke(0, "")
                }

                override fun onError(code: Int, message: String) {
                    if (settings.enableDebug) {
                        Log.e(TAG, "AppsFlyer start onError: $code $message")
                    }
                    handler?.invoke(code, message)
                }
            })
        }
        Log.d(TAG, "AppsFlyer start with version: 7.0.2-afdebugtool.0")
    }

    /**
     * Shared by every event path. It adds an event_id, applies interceptors, sends the event to
     * AppsFlyerLib with the app context captured in init, and then notifies the after-listeners.
     */
    private fun logEvent(eventName: String, params: Map<String, Any>?) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: skip logEvent $eventName $params")
            }
            return
        }
        // A fresh random UUID object goes on every event. The right-hand map wins in Map plus, so
        // a caller's own event_id is replaced.
        val finalParams = (params ?: emptyMap()) + mapOf("event_id" to UUID.randomUUID())
        settings?.let { internalSettings ->
            appContext?.let { context ->
                val finalMapping = mutableMapOf<String, Any>()
                // The working copy starts with the caller's parameters plus event_id, and
                // interceptor results are merged into it.
                finalMapping.putAll(finalParams)

                // 拦截器处理
                eventListeners.notifyListeners { listener ->
                    val intercepted = listener.beforeAFLogEvent(eventName, finalParams)
                    // Every interceptor receives finalParams without earlier interceptors'
                    // changes. Returned maps are merged in order, so a later listener overrides an
                    // earlier one on the same key, and even event_id can be replaced.
                    intercepted?.let { finalMapping.putAll(it) }
                }

                AppsFlyerLib.getInstance()
                    .logEvent(context, eventName, finalMapping, object : AppsFlyerRequestListener {
                        override fun onSuccess() {
                            if (internalSettings.enableDebug) {
                                Log.d(TAG, "logEvent onSuccess: $eventName $finalMapping")
                            }
                        }

                        override fun onError(code: Int, message: String) {
                            if (internalSettings.enableDebug) {
                                Log.e(TAG, "logEvent onError: $eventName $code $message")
                            }
                        }
                    })

                // Runs as soon as the request is handed to the SDK, not when onSuccess arrives,
                // and receives the merged map.
                eventListeners.notifyListeners { listener ->
                    listener.afterAFLogEvent(eventName, finalMapping)
                }
            }
        }

        // This log shows the parameters before interceptors ran; the success log above shows the
        // merged map.
        if (settings?.enableDebug == true) {
            Log.d(TAG, "logEvent: $eventName $finalParams")
        }
    }

    override fun logEvent(eventName: String, params: JSONObject?) {
        val data = params.toMap().toMutableMap()
        // With a data source set, its totals replace any af_revenue or af_currency the caller put
        // in params.
        eventDataSource?.let {
            data["af_revenue"] = it.getTotalRevenue()
            data["af_currency"] = it.getRevenueCurrency()
        }
        logEvent(eventName, data)
    }

    override fun setEventDataSource(dataSource: DGAFEventDataSource) {
        eventDataSource = dataSource
    }

    private fun logRevenueEvent(eventName: String, revenue: Double, currency: String, params: Map<String, Any>?) {
        val finalParams = params?.toMutableMap() ?: mutableMapOf()
        // The explicit revenue and currency overwrite same-named keys in params.
        finalParams["af_revenue"] = revenue
        finalParams["af_currency"] = currency
        logEvent(eventName, finalParams)
    }

    /// af_revenue - double 必须为收益的数字
    /// af_currency - String 货币类型 ex. USD
    override fun logRevenueEvent(eventName: String, revenue: Double, currency: String, params: JSONObject?) {
        logRevenueEvent(eventName, revenue, currency, params.toMap())
    }

    /**
     * 官方记录广告收益
     * @param revenue 收益金额
     * @param currency 货币类型
     * @param platform 平台的网络名称，如: Google, Facebook等等，请填写 adNetworkUnitId 对应的几个网络主体名称
     * @param mediation 聚合广告平台名称，排期聚合平台名称，如: admob, tradplus 等等，请填写准确的聚合平台
     * @param adNetworkUnitId  分别填写广告功能各自在device中的android id
     */
    override fun logAdRevenue(
        revenue: Double,
        currency: String,
        platform: String,
        mediation: String,
        adType: String,
        adUnit: String,
        adNetworkUnitId: String,
        adToken: String?,
        extraParams: JSONObject?
    ) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(
                    TAG,
                    "AppsFlyer not initialized: skip logAdRevenue $revenue $currency $platform $mediation"
                )
            }
            return
        }

        // Keys are added in order and later writes win. The fixed ad keys come first, extraParams
        // can replace them, and in custom mode the network keys below replace extraParams.
        val params = mutableMapOf<String, Any>()
        params["ad_type"] = adType
        params["ad_unit"] = adUnit
        params["ad_network_unit_id"] = adNetworkUnitId
        adToken?.let {
            // A JSON token such as {"id":"home"} gives placement "home"; a plain token such as
            // banner_1 is stored as is.
            params["placement"] = getSceneId(it)
        }

        extraParams?.let {
            params.putAll(it.toMap())
        }

        // 是否官方记录
        if (settings?.isEnableAFAdRevenue != true) {
            // af_adrev_mediated_network_name holds the MediationNetwork enum value rather than a
            // string.
            params["median_name"] = mediation
            params["af_adrev_network_name"] = platform
            params["af_adrev_mediated_network_name"] = toMediationType(mediation)
        }

        val finalParams = params.toMap()

        // In official mode only AppsFlyer's ad revenue call is made, with a null media source, and
        // no custom af_iaa_revenue event is sent.
        if (settings?.isEnableAFAdRevenue == true) {
            logOfficialAdRevenue(
                revenue,
                currency,
                platform,
                mediation,
                finalParams,
                null
            )
            return
        }

        // 非官方记录
        // 只记录自定义事件
        logRevenueEvent("af_iaa_revenue", revenue, currency, finalParams)

        // 官方代理记录，只记录拿量渠道推荐的并且是非自然量的
        val mediaSource = getConversionData()?.optString("media_source")
        // In custom mode the official call is also made when the merged attribution media_source
        // matches the configured list. That list is empty when settings has none.
        if (isAFRevenueMediaSourceMatched(settings?.aFRevenueMediaSources ?: emptyList(), mediaSource)) {
            logOfficialAdRevenue(
                revenue,
                currency,
                platform,
                mediation,
                finalParams,
                mediaSource
            )
        }
    }

    // 注册AF事件监听
    override fun registerEventListener(listener: DGAFEventListener) {
        eventListeners.addListener(listener)
    }

    // 注销AF事件监听
    override fun unregisterEventListener(listener: DGAFEventListener) {
        eventListeners.removeListener(listener)
    }

    // 注册会话监听
    override fun registerConversionDataListener(listener: DGAFConversionListener) {
        conversionListeners.addListener(listener)
    }

    // 注销会话监听
    override fun unregisterConversionDataListener(listener: DGAFConversionListener) {
        conversionListeners.removeListener(listener)
    }

    override fun consentDMANoGDPR() {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: skip consentDMANoGDPR")
            }
            return
        }
        // Stores false under DMA_KEY after sending the consent object, so getDMAConsentStatus
        // reports No and start is no longer blocked.
        AppsFlyerLib.getInstance().setConsentData(
            AppsFlyerConsent(
                false,
                null,
                null,
                null
            )
        )
        UserPrefs.setBoolForKey(DMA_KEY, false)
    }

    override fun consentDMA(dataUsage: Boolean, adsPersonalization: Boolean) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(
                    TAG,
                    "AppsFlyer not initialized: skip consentDMA dataUsage=$dataUsage adsPersonalization=$adsPersonalization"
                )
            }
            return
        }
        // Here the stored value is true, so getDMAConsentStatus reports Yes whatever dataUsage and
        // adsPersonalization are.
        AppsFlyerLib.getInstance().setConsentData(
            AppsFlyerConsent(
                true,
                dataUsage,
                adsPersonalization,
                true
            )
        )
        UserPrefs.setBoolForKey(DMA_KEY, true)
    }

    override fun updateUninstallToken(token: String) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: updateUninstallToken token=$token")
            }
            return
        }
        val context = appContext ?: return
        // appContext is set only by init, so this also returns when init never completed.
        AppsFlyerLib.getInstance().updateServerUninstallToken(context, token)
    }

    override fun isDebug() : Boolean {
        return settings?.enableDebug ?: false
    }

    /**
     * A missing key means neither consent method has run; start refuses to run in that case.
     */
    override fun getDMAConsentStatus(): DMAStatus {
        if (!UserPrefs.contains(DMA_KEY)) {
            return DMAStatus.UnKnown
        }
        return when (UserPrefs.getBoolForKey(DMA_KEY, false)) {
            true -> DMAStatus.Yes
            false -> DMAStatus.No
        }
    }

    override fun setEnable(isEnable: Boolean) {
        enableStatus = if (isEnable) DGAFStatus.Enable else DGAFStatus.Disable
        // The flag is updated in memory at once and persisted later on AppContext's executor,
        // which is why getStatus checks enableStatus first.
        AppContext.submit {
            UserPrefs.setBoolForKey(ENABLE_KEY, isEnable)
        }
    }

    /**
     * Order of lookup: in-memory value, then the persisted key, then UnKnown when neither exists.
     */
    override fun getStatus(): DGAFStatus {
        enableStatus?.let {
            return it
        }
        if (!UserPrefs.contains(ENABLE_KEY)) {
            return DGAFStatus.UnKnown
        }
        return when (UserPrefs.getBoolForKey(ENABLE_KEY, false)) {
            true -> DGAFStatus.Enable
            false -> DGAFStatus.Disable
        }
    }

    override fun setCustomerUserId(userId: String) {
        if (!initialized) {
            if (settings?.enableDebug == true) {
                Log.w(TAG, "AppsFlyer not initialized: setCustomerUserId =$userId")
            }
            return
        }
        // Persisted first so getCustomerUserId and start can see the id without asking the SDK.
        UserPrefs.setStringForKey(USER_ID, userId)
        AppsFlyerLib.getInstance().setCustomerUserId(userId)
    }

    override fun getCustomerUserId(): String {
        // Returns an empty string when no id was ever stored, which keeps start from running.
        return UserPrefs.getStringForKey(USER_ID, "") ?: ""
    }

    override fun isOrganic(): Boolean {
        // In debug builds set through settings, every user counts as non-organic.
        if (settings?.enableDebug == true) {
            return false
        }
        getConversionData()?.let {
            val status = it.optString("af_status")
            // Only the exact value Non-organic makes a user non-organic. Missing data, a missing
            // af_status or any other value returns true.
            if (status.isNotEmpty() && status == "Non-organic") {
                return false
            }
        }
        return true
    }

    /**
     * Return the data returned from the session data from AppsFlyer.
     */
    private fun getSdkConversionData(): JSONObject? {
        // Parse errors are rethrown only when debug is on; otherwise the SDK layer is treated as
        // absent.
        val json = UserPrefs.getStringForKey(CONVERSION_DATA_KEY, "{}") ?: return null
        try {
            return JSONObject(json)
        } catch (e: JSONException) {
            if (DGAppsFlyer.shared().isDebug()) {
                throw e
            }
        }
        return null
    }

    private fun getServerConversionData(): JSONObject? {
        val json = UserPrefs.getStringForKey(SERVER_DATA_KEY, "{}") ?: return null
        try {
            return JSONObject(json)
        } catch (e: JSONException) {
            if (DGAppsFlyer.shared().isDebug()) {
                throw e
            }
        }
        return null
    }

    private fun updateConversionData(installData: Map<String, Any>) {
        // Overwrites the previous SDK snapshot as a whole, so keys missing from a newer callback
        // are dropped.
        val json = Gson().toJson(installData)
        UserPrefs.setStringForKey(CONVERSION_DATA_KEY, json)
    }

    internal fun setServerData(serverData: Map<String, Any?>) {
        // Written only after a server response carrying a media source, with media_source and
        // campaign as keys.
        val json = Gson().toJson(serverData)
        UserPrefs.setStringForKey(SERVER_DATA_KEY, json)
    }

    fun setDebugAttributionData(data: Map<String, Any>) {
        // Stored always, but merged only when AppContext reports a debug app.
        val json = JSONObject(data).toString()
        UserPrefs.setStringForKey(DEBUG_DATA_KEY, json)
    }

    private fun getDebugConversionData(): JSONObject? {
        // Debug overrides depend on AppContext's debug flag, not on settings.enableDebug.
        if (!AppContext.getInstance().isDebug()) {
            return null
        }
        val debugData = UserPrefs.getStringForKey(DEBUG_DATA_KEY, "{}")
        return JSONObject(debugData ?: "{}")
    }

    /// AppsFlyer UID
    override fun getAppsFlyerUID(): String? {
        val context = appContext ?: return null
        return AppsFlyerLib.getInstance().getAppsFlyerUID(context)
    }

    /// Attribution ID
    override fun getAttributionId(): String? {
        val context = appContext ?: return null
        return AppsFlyerLib.getInstance().getAttributionId(context)
    }

    /// 设置 JSONObject 附加事件信息
    override fun setAdditionalData(data: JSONObject) {
        if (!initialized) return

        // The JSON is converted to a map for AppsFlyerLib. Without init the call is dropped
        // silently, with no debug warning.
        val finalMapping = data.toMap()
        AppsFlyerLib.getInstance().setAdditionalData(finalMapping)
        settings?.let {

            if (it.enableDebug) {
                Log.d(TAG, "setAdditionalData: $finalMapping")
            }
        }
    }

    /********************************************
     * Conversion Data Listener
     ********************************************/
    override fun onConversionDataSuccess(installData: MutableMap<String, Any>?) {
        settings?.let {
            if (it.enableDebug) {
                Log.d(TAG, "onConversionDataSuccess: $installData")
            }
        }
        if (installData != null) {
            // The SDK snapshot is saved before listeners run, so the merged map they receive
            // already contains it.
            updateConversionData(installData)
        }
        conversionListeners.notifyListeners { listener ->
            listener.onAFConversionSuccess(mergeData())
        }

        // 服务端归因数据缺少 media_source 或 campaign 时，请求 DGAF 接口补充数据
        val serverData = getServerConversionData()
        // A request is scheduled only when stored server data parses but lacks media_source or
        // campaign. Once a successful response has stored both keys, later callbacks skip it.
        if (!disableRequest && (serverData?.has("media_source") == false || serverData?.has("campaign") == false)) {
            // Resumes from the persisted attempt number. For example, a stored 2 means attempt 2
            // runs after 10 seconds.
            val retryCount = UserPrefs.getIntegerForKey(RETRY_COUNT, 1)
            requestRetryDGAFServerAttr(retryCount, true)
        }
    }

    override fun onConversionDataFail(message: String?) {
        settings?.let {
            if (it.enableDebug) {
                Log.e(TAG, "onConversionDataFail: $message")
            }
        }
        // Listeners get the SDK's failure message as is, which can be null.
        conversionListeners.notifyListeners { listener ->
            listener.onAFConversionFailure(message)
        }
    }

    override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
        TODO("onAppOpenAttribution not implemented yet")
    }

    override fun onAttributionFailure(message: String?) {
        TODO("onAttributionFailure not implemented yet")
    }

    override fun disableRequestServer() {
        disableRequest = true
    }

    override fun getConversionData(): JSONObject? {
        // Returns the merged SDK, server and debug map as a JSONObject, including the added
        // attribution_source key.
        mergeData()?.let {
            return try {
                JSONObject(it)
            } catch (e: JSONException) {
                if (DGAppsFlyer.shared().isDebug()) {
                    throw e
                }
                null
            }
        }
        return null
    }

    /********************************************
     * CROSS-PROMOTING
     ********************************************/
    override fun logAndOpenStore(appId: String, campaign: String, params: Map<String, String>?) {
        // Uses AppContext's context rather than the one captured in init, so no init check is
        // needed.
        CrossPromotionHelper.logAndOpenStore(AppContext.getContext(), appId, campaign, params)
    }

    override fun logCrossPromoteImpression(
        appId: String,
        campaign: String,
        params: Map<String, String>?
    ) {
        CrossPromotionHelper.logCrossPromoteImpression(
            AppContext.getContext(),
            appId,
            campaign,
            params
        )
    }

    /// 转换为对应的聚合广告平台枚举
    private fun toMediationType(mediation: String): MediationNetwork {
        // Matching is by substring in a fixed order. AppLovin MAX gives APPLOVIN_MAX, a name
        // containing both admob and max gives GOOGLE_ADMOB, and ironsource gives CUSTOM_MEDIATION.
        val normalized = mediation.lowercase(Locale.ROOT)
        return when {
            normalized.contains("admob") -> MediationNetwork.GOOGLE_ADMOB
            normalized.contains("tradplus") -> MediationNetwork.TRADPLUS
            normalized.contains("max") -> MediationNetwork.APPLOVIN_MAX
            else -> MediationNetwork.CUSTOM_MEDIATION
        }
    }

    private fun logOfficialAdRevenue(
        revenue: Double,
        currency: String,
        platform: String,
        mediation: String,
        additionalParameters: Map<String, Any>?,
        mediaSource: String?
    ) {
        // The platform string is passed through unchanged, and the mediation name is mapped to the
        // SDK enum.
        AppsFlyerLib.getInstance().logAdRevenue(
            AFAdRevenueData(
                platform, // 平台的网络名称，如: Google, Facebook等等，请填写 adNetworkUnitId 对应的几个网络主体名称
                toMediationType(mediation), // 枚举：聚合广告平台名称，必须要大写
                currency, // 货币类型
                revenue // 收益金额
            ),
            additionalParameters
        )
        settings?.let {
            // log
            if (it.enableDebug) {
                // A non-blank media source marks the whitelist path, which is only reached from
                // the custom branch of logAdRevenue.
                if (mediaSource.isNullOrBlank()) {
                    Log.d(TAG, "logAdRevenue: $platform $mediation $revenue $currency $additionalParameters")
                } else {
                    Log.d(TAG, "logAdRevenue whitelist: $platform $mediation $revenue $currency mediaSource=$mediaSource $additionalParameters")
                }
            }
        }
    }

    private fun getSceneId(adToken: String): String {
        // The length check uses the untrimmed token. Anything of two characters or fewer, or not
        // starting with a brace after trimming, is returned as is.
        if (adToken.length <= 2 || !adToken.trim().startsWith('{')) {
            return adToken
        }

        return runCatching {
            // Invalid JSON or a missing id falls back to the whole token.
            JSONObject(adToken).getString("id")
        }.getOrDefault(adToken)
    }

    /// 请求 Attr 接口
    internal fun requestRetryDGAFServerAttr(retryCount: Int, isFirstRequest: Boolean) {
        // Only attempts 1 to 3 run. For example, attempt 3 failing stores 4 and calls this with 4,
        // which returns at once.
        if (retryCount < 1 || retryCount > 3) return
        val timerTask = object : TimerTask() {
            override fun run() {
                requestDGAFServerAttr(retryCount)
            }
        }
        // The first attempt in a session waits 10 seconds and each retry waits 60 seconds, each on
        // a new Timer.
        Timer().schedule(timerTask, if (isFirstRequest) 10000 else 60000)
    }

    private fun requestDGAFServerAttr(retryCount: Int) {
        // Sends the package name and the stored customer user id; the id is empty if none was set.
        val request = DGAFRequest(AppContext.getContext().packageName, getCustomerUserId())
        DGAFRepository.getAttrParams(request, object : DGApiCallback<DGRetrofitResponse<DGAFResponse>> {
            override fun onSuccess(response: DGRetrofitResponse<DGAFResponse>) {
                // Any completed reply uses up this attempt number, even one that carries data.
                UserPrefs.setIntegerForKey(RETRY_COUNT, retryCount + 1)
                // A reply without a media source counts as a failure and schedules the next
                // attempt.
                if (response.data?.mediaSource.isNullOrEmpty()) {
                    Log.e(TAG, "requestDGAFServerAttr-$retryCount onError: ${response.errorMsg}")
                    requestRetryDGAFServerAttr(retryCount + 1, false)
                    return
                }
                Log.d(
                    TAG,
                    "requestDGAFServerAttr-$retryCount onSuccess: ${response.data?.mediaSource} ${response.data?.campaign}"
                )
                val serverData = mapOf(
                    "media_source" to response.data?.mediaSource,
                    "campaign" to response.data?.campaign
                )
                // Persisting both keys stops onConversionDataSuccess from requesting again;
                // listeners then get the merged map with server values.
                setServerData(serverData)
                conversionListeners.notifyListeners { listener ->
                    listener.onAFConversionSuccess(mergeData())
                }
            }

            override fun onError(error: Throwable) {
                Log.e(TAG, "requestDGAFServerAttr-$retryCount onError: ${error.message}")
                // A transport error also advances the stored counter before the retry, so the
                // limit holds across restarts.
                UserPrefs.setIntegerForKey(RETRY_COUNT, retryCount + 1)
                requestRetryDGAFServerAttr(retryCount + 1, false)
            }
        })
    }

    /// 合并 conversionData 多渠道的数据
    internal fun mergeData(): Map<String, Any> {
        val serverData = getServerConversionData()
        val debugData = getDebugConversionData()
        // Later maps win on shared keys: SDK data is overridden by server data, and both by debug
        // data. For example, SDK media_source A and server media_source B merge to B.
        return (getSdkConversionData().toMap() + serverData.toMap() + debugData.toMap()).toMutableMap().apply {
            // Written last, so it replaces any attribution_source key from the three stores.
            this["attribution_source"] = getAttributionSource(serverData, debugData)
        }
    }

    private fun getAttributionSource(serverData: JSONObject?, debugData: JSONObject?): String {
        // Debug data takes precedence, then server data. The result is sdk only when neither has a
        // non-empty media_source.
        if (!debugData?.optString("media_source").isNullOrEmpty()) {
            return "debugset"
        }
        if (!serverData?.optString("media_source").isNullOrEmpty()) {
            return "server"
        }
        return "sdk"
    }

}
