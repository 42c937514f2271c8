/*
 * Starts AppsFlyer through the shared DGAppsFlyer and relays attribution data to the app's
 * analytics. The public init overloads fill in missing keys, media sources and the config
 * provider, then check the shared enable status. Each overload ends in initAppsFlyer, either
 * directly or through a debug tool loaded by reflection. initAppsFlyer registers the conversion
 * listener and session tracker, calls init, adds the event listeners, calls start, then queues the
 * TA distinct id as additional data. Separate entry points set DMA consent once, test the campaign
 * for "owl" and build session super properties from the shared sessionTracker.
 */
package com.melteno.appsflyerhelper

import android.content.Context
import android.text.TextUtils
import android.util.Log

import com.melteno.analytics.thinkingdata.TALabel
import com.melteno.analytics.thinkingdata.ThinkingData
import com.melteno.appsflyer.DGAFConfigProvider
import com.melteno.appsflyer.DGAFConversionListener
import com.melteno.appsflyer.DGAFSetting
import com.melteno.appsflyer.DGAFStatus
import com.melteno.appsflyer.DGAppsFlyer
import com.melteno.appsflyer.DMAStatus
import com.melteno.common.AppContext
import com.melteno.common.util.SessionTimeTrackerLifecycle
import com.melteno.common.util.StringUtil
import com.melteno.common.util.Util
import com.melteno.engage.growth.core.GrowthConfig
import com.melteno.google_ad_manager.DGAdMediationManager
import com.melteno.googlead.common.listener.DGAdRevenueListener
import com.melteno.sdk.TA
import com.unity.melteno.UnitySta
import com.cocos2d.melteno.template.UnityFirebase
import com.degoo.diguogameshow.MeltenoGameShow
import com.melteno.common.UserPrefs

import org.json.JSONException
import org.json.JSONObject

object DGAppsFlyerHelper {
    /**
     * af_fields holds the conversion-data keys to read, and af_keys holds, at the same index, the
     * name used in UserPrefs and the analytics properties. For example, index 7 reads
     * "install_time" and stores it as "af_install_time". Both arrays must keep the same length and
     * order; debug builds throw on a length mismatch.
     */
    val af_fields = arrayOf(
        "media_source",
        "campaign",
        "campaign_id",
        "adset",
        "adset_id",
        "adgroup",
        "adgroup_id",
        "install_time",
        "click_time",
        "af_status",
        "attribution_source"
    )

    val af_keys = arrayOf(
        "media_source",
        "campaign",
        "campaign_id",
        "adset",
        "adset_id",
        "adgroup",
        "adgroup_id",
        "af_install_time",
        "af_click_time",
        "af_status",
        "attribution_source"
    )

    const val DAILY_OPEN_TIMES = "daily_open_times"
    const val SESSION_TIME = "current_session_time"
    const val LAST_EVENT_SESSION_TIME = "last_event_session_time"
    /**
     * One tracker is shared by the whole object: initAppsFlyer registers it and getSuperProperties
     * reads its session times.
     */
    var sessionTracker = SessionTimeTrackerLifecycle("af")

    /**
     * On success, updateData holds only the fields whose values changed since the last stored
     * ones, while rawData is the full conversion map.
     */
    interface Listener {
        fun onAFConversionSuccess(updateData: JSONObject, rawData: Map<String, Any>)
        fun onAFConversionFailure(error: String)
    }

    fun init(
        enableAfAdRevenue: Boolean,
        isFirstInstall: Boolean,
        listener: Listener?
    ) {
        // Passes a null configProvider, which resolveConfigProvider later replaces with
        // GrowthAFConfigProvider.
        init(enableAfAdRevenue, isFirstInstall, null, listener)
    }

    /**
     * @param enableAfAdRevenue             是否开启af_ad_revenue事件
     * @param isFirstInstall                该设备是否首次安装
     * @param configProvider                AppsFlyer从远程配置获取的信息提供器
     * @param listener                      AppsFlyer事件监听
     */
    fun init(
        enableAfAdRevenue: Boolean,
        isFirstInstall: Boolean,
        configProvider: DGAFConfigProvider?,
        listener: Listener?
    ) {
        // Reads all three keys from manifest metadata. If any is empty, a debug build throws and a
        // release build returns without starting AppsFlyer.
        val devKey = Util.getMetaData("com.melteno.appsflyer.dev_key")
        val secretNumber = Util.getMetaData("com.melteno.appsflyer.secret_number")
        val secretKey = Util.getMetaData("com.melteno.appsflyer.secret_key")
        if (TextUtils.isEmpty(devKey) || TextUtils.isEmpty(secretNumber) || TextUtils.isEmpty(secretKey)) {
            if (AppContext.getInstance().isDebug) {
                throw RuntimeException("AppsFlyer devKey or secretNumber or secretKey is empty!")
            }
            return
        }
        // No media-source filter is given on this path, so an empty list is passed.
        init(enableAfAdRevenue, isFirstInstall, devKey, secretNumber, secretKey, emptyList(),configProvider, listener)
    }


    /**
     * @param enableAfAdRevenue             是否开启af_ad_revenue事件
     * @param isFirstInstall                该设备是否首次安装
     * @param devKey             AppsFlyer前台key
     * @param secretNumber       AppsFlyer服务器id
     * @param secretKey          AppsFlyer服务器token
     * @param listener           AppsFlyer事件监听
     */
    fun init(
        enableAfAdRevenue: Boolean,
        isFirstInstall: Boolean,
        devKey: String,
        secretNumber: String,
        secretKey: String,
        listener: Listener?
    ) {
        init(enableAfAdRevenue, isFirstInstall, devKey, secretNumber, secretKey, emptyList(),null, listener)
    }

    /**
     * @param enableAfAdRevenue             是否开启af_ad_revenue事件
     * @param isFirstInstall                该设备是否首次安装
     * @param devKey                        AppsFlyer前台key
     * @param secretNumber                  AppsFlyer服务器id
     * @param secretKey                     AppsFlyer服务器token
     * @param afRevenueMediaSources         指定需要开启af_ad_revenue事件的media_source
     * @param configProvider                AppsFlyer从远程配置获取的信息提供器
     * @param listener                      AppsFlyer事件监听
     */
    fun init(
        enableAfAdRevenue: Boolean,
        isFirstInstall: Boolean,
        devKey: String,
        secretNumber: String,
        secretKey: String,
        afRevenueMediaSources: List<String>,
        configProvider: DGAFConfigProvider?,
        listener: Listener?
    ) {
        // isFirstInstall is applied only while the status is still UnKnown. Once a status exists,
        // this call leaves it unchanged and the check below alone decides whether startup
        // continues.
        if (DGAppsFlyer.shared().status == DGAFStatus.UnKnown) {
            DGAppsFlyer.shared().isEnable = isFirstInstall
        }
        if (DGAppsFlyer.shared().status != DGAFStatus.Enable) {
            if (AppContext.getInstance().isEnableLog) {
                Log.d("DGAppsFlyer", "initAppsFlyer is disabled!")
            }
            return
        }

        // Wrapping the startup in a Runnable lets the debug tool decide when to run it instead of
        // running it at once.
        val initAppsFlyer = Runnable {
            initAppsFlyer(
                enableAfAdRevenue,
                devKey,
                secretNumber,
                secretKey,
                afRevenueMediaSources,
                configProvider,
                listener
            )
        }

        if (!AppContext.getInstance().isDebug) {
            initAppsFlyer.run()
        } else {
            // If the debug tool class is absent, startup runs directly. Only
            // ClassNotFoundException is caught, so other reflection failures propagate to the
            // caller.
            try {
                val clazz = Class.forName("com.melteno.afdebugtool.AFDebugTool")
                val load = clazz.getMethod("load", Context::class.java, Runnable::class.java)
                load.invoke(null, AppContext.getContext(), initAppsFlyer)
            } catch (_: ClassNotFoundException) {
                initAppsFlyer.run()
            }
        }
    }

    /**
     * Fallback provider that forwards every typed lookup to GrowthConfig with the same key and
     * default.
     */
    private object GrowthAFConfigProvider : DGAFConfigProvider {
        override fun getStringConfig(key: String, defaultValue: String): String {
            return GrowthConfig.getStringConfig(key, defaultValue)
        }

        override fun getBooleanConfig(key: String, defaultValue: Boolean): Boolean {
            return GrowthConfig.getBooleanConfig(key, defaultValue)
        }

        override fun getFloatConfig(key: String, defaultValue: Float): Float {
            return GrowthConfig.getFloatConfig(key, defaultValue)
        }
    }

    private fun initAppsFlyer(
        enableAfAdRevenue: Boolean,
        devKey: String,
        secretNumber: String,
        secretKey: String,
        afRevenueMediaSources: List<String>,
        configProvider: DGAFConfigProvider?,
        listener: Listener?
    ) {
        // Passes the caller's settings through unchanged; a null provider becomes
        // GrowthAFConfigProvider, and debug mode follows AppContext.
        val settings = DGAFSetting.Builder()
            .enableAFAdRevenue(enableAfAdRevenue)
            .setAFRevenueMediaSources(afRevenueMediaSources)
            .setConfigProvider(resolveConfigProvider(configProvider))
            .setDebug(AppContext.getInstance().isDebug)
            .setDevKey(devKey) // AppsFlyer dev key
            .setServerSecretNumber(secretNumber) // AppsFlyer 服务器id
            .setServerSecretKey(secretKey) // AppsFlyer 服务器key
            .build()
        // 注册af参数接受器
        DGAppsFlyer.shared()
            .registerConversionDataListener(object : DGAFConversionListener {
                // Missing conversion data is treated as an empty map. In that case nothing is
                // stored, but the listener is still called with empty properties.
                override fun onAFConversionSuccess(conversionData: Map<String, Any>?) {
                    // conversionData 可能为空
                    val afData = conversionData ?: HashMap<String, Any>()
                    val properties = JSONObject()
                    if (AppContext.getInstance().isDebug && af_fields.size != af_keys.size) {
                        throw RuntimeException("af_fields.length != af_keys.length")
                    }
                    for (i in af_fields.indices) {
                        val af_field = af_fields[i]
                        // The i < af_keys.size check keeps release builds from indexing past
                        // af_keys when the arrays differ in length, since only debug builds throw
                        // on that.
                        if (afData.containsKey(af_field) && i < af_keys.size) {
                            // A null value becomes "". It is compared with the stored string, so a
                            // repeat callback with, say, media_source "organic" already saved adds
                            // nothing.
                            val value = afData[af_field]?.toString() ?: ""
                            val key = af_keys[i]
                            if (UserPrefs.getStringForKey(key, "") != value) {
                                try {
                                    properties.put(key, value)
                                } catch (e: JSONException) {
                                    if (AppContext.getInstance().isDebug) {
                                        throw e
                                    }
                                }
                                // GameShow receives the network only when media_source is present
                                // and differs from the stored value.
                                if (af_field == "media_source") {
                                    // 注册af_media_source，供GameShow使用
                                    MeltenoGameShow.pending("network", value)
                                }
                                // The new value is saved right away, so the next callback compares
                                // against it and does not report it again.
                                UserPrefs.setStringForKey(key, value)
                            }
                        }
                    }
                    // Firebase user properties, Firebase super properties and TA are updated only
                    // when at least one field changed.
                    if (properties.length() > 0) {
                        UnityFirebase.setUserProperty(properties)
                        UnityFirebase.setSuperProperty(properties)
                        TA.property(TALabel.DEFAULT.toString(), properties)
                    }
                    // The listener is called on every success, even when properties is empty.
                    listener?.onAFConversionSuccess(properties, afData)
                }

                override fun onAFConversionFailure(error: String) {
                    listener?.onAFConversionFailure(error)
                }
            })

        // The tracker is registered before AppsFlyer starts, so session timing is already running
        // when getSuperProperties is called.
        sessionTracker.register()

        DGAppsFlyer.shared().init(AppContext.getContext(), settings)

        // Event listeners are added before start() so they are in place for events sent once
        // tracking begins.
        addListeners()
        DGAppsFlyer.shared().start()

        // The zero delay still moves setAdditionalData to a later handler message, after this
        // startup call returns.
        AppContext.getInstance().handler.postDelayed({ setAdditionalData() }, 0L)
        if (AppContext.getInstance().isEnableLog) {
            Log.d("DGAppsFlyer",StringUtil.format("helper start with version %s", "7.0.1-afdebugtool.0"));
        }
    }

    private fun resolveConfigProvider(configProvider: DGAFConfigProvider?): DGAFConfigProvider {
        return configProvider ?: GrowthAFConfigProvider
    }

    fun setDMAStatus(
        context: Context,
        isEEAUser: Boolean
    ) {
        // Consent is set only while the DMA status is UnKnown, so later calls do nothing. EEA
        // users get consentDMA(true, true), others get consentDMANoGDPR, and start() runs again
        // after either.
        if (DGAppsFlyer.shared().dmaConsentStatus == DMAStatus.UnKnown) {
            if (isEEAUser) {
                DGAppsFlyer.shared().consentDMA(true, true)
            } else {
                DGAppsFlyer.shared().consentDMANoGDPR()
            }
            DGAppsFlyer.shared().start()
        }
    }

    /**
     * Returns true when the stored campaign contains "owl" in any letter case. Missing conversion
     * data or an absent campaign (optString gives "") returns false.
     */
    fun isOwl(): Boolean {
        val conversionData = DGAppsFlyer.shared().conversionData
        if (conversionData != null){
            val campaign = conversionData.optString("campaign")
            if (campaign.isNotEmpty() && campaign.contains("owl",true)){
                return true
            }
        }
        return false
    }

    /**
     * Each call adds a new AdRevenueLogger, so repeated calls register several listeners.
     */
    fun enableLogAdRevenue() {
        DGAdMediationManager.addAdRevenueListener(AdRevenueLogger())
    }


    private class AdRevenueLogger : DGAdRevenueListener {
        override fun onPaidEvent(showChannel: String, revenue: Double) {
        }
    }

    /**
     * Does nothing when the TA distinct id is empty. A JSONException is rethrown only when logging
     * is enabled and is otherwise dropped.
     */
    private fun setAdditionalData() {
        val taDistinctId: String = TA.getDistinctId()
        if (!TextUtils.isEmpty(taDistinctId)) {
            val additionalData = JSONObject();
            try {
                additionalData.put("ta_distinct_id", taDistinctId)
                DGAppsFlyer.shared().setAdditionalData(additionalData)
            }catch (e: JSONException){
                if (AppContext.getInstance().isEnableLog) {
                    throw RuntimeException(e)
                }
            }
        }
    }

    /**
     * The tracker is updated first so the session and last-event seconds are current when read
     * into the map.
     */
    internal fun getSuperProperties(): Map<String, Any> {
        sessionTracker.tracker.update()
        return mapOf(
            DAILY_OPEN_TIMES to UnitySta.getAppOpenTimesDaily(),
            SESSION_TIME to sessionTracker.tracker.sessionTimeInSeconds,
            LAST_EVENT_SESSION_TIME to sessionTracker.tracker.lastEventTimeInSeconds
        )
    }

    /**
     * Registers the AppsFlyer event listener and a TA login-event handler on the DEFAULT label.
     */
    private fun addListeners(
    ){
        DGAppsFlyer.shared().registerEventListener(AppsFlyerEventListener())
        ThinkingData.sharedInstance(TALabel.DEFAULT).addLoginEvent(LoginEventHandler())
    }


}
