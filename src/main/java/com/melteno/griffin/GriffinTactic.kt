/*
 * Starts the ad stack for an activity and gates the mediation manager on network and pause state.
 * init records the start time, subscribes to network changes and sends a config request. That
 * request carries package, install id, install days, channel attribution, memory, country and
 * version, plus a country-specific and an "all" local file path. The mediation manager is built
 * lazily by tryCreateMediationManager. It needs a live activity, a connected network, an unpaused
 * app and a globalConfigParse, which nothing in this class assigns. resume and network changes try
 * creation first, and they resume an existing manager only when nothing new was built. Every ad
 * call forwards to the manager and returns 0 or false while no manager exists.
 */
package com.melteno.griffin

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.SystemClock
import android.text.TextUtils

import com.melteno.googlead.common.fundation.json.DGAdNetwork
import com.melteno.googlead.common.fundation.json.DGAdNetworkListener
import com.melteno.googlead.common.fundation.json.NewDGAdJson
import com.melteno.googlead.common.model.DGAdManager
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.AppMemoryInfo
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.common.utils.fetchStringValue
import com.melteno.griffin.obf.GriffinAdJsonListener
import com.melteno.griffin.parse.GlobalConfigParse
import com.melteno.test.BuildConfig

import java.lang.ref.WeakReference

import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Implements the DGAdManager entry points and receives DGAdNetwork callbacks; one instance holds
 * the activity reference and at most one mediation manager at a time.
 */
internal class GriffinTactic : DGAdManager(), DGAdNetworkListener {
    @JvmField
    var activityRef: WeakReference<Activity?>? = null
    @JvmField
    var globalConfigParse: GlobalConfigParse? = null
    @JvmField
    var mediationManager: MediationManager? = null
    @JvmField
    var networkConnected = true

    @JvmField
    var initElapsedTime: Long? = null

    override fun init(activity: Activity) {
        if (initElapsedTime == null) initElapsedTime = SystemClock.elapsedRealtime()
        activityRef = WeakReference(activity)
        DGAdLog.d("Version", "griffin version: 4.5.0-ad_material_collection_channel_update.1")
        DGAdLog.d("Version", "ad-bom version: ${BuildConfig.AD_BOM_VERSION}")
        val network = DGAdNetwork.getInstance(activity)
        // Read before the listener is registered, so the flag is correct even if no change event
        // ever arrives.
        networkConnected = isNetworkConnected(activity)
        network?.let {
            it.registerListener(this)
            it.startMonitoring()
        }
        // Computed only while the setting is still 0.0, so a value that is already set is kept.
        if (DataTransferStation.settings.memory == 0.0)
            DataTransferStation.settings.memory =
                AppMemoryInfo.getTotalMemory(activity).toFloat() / (1024.0 * 1024.0) / 1000

        val dgAdJson = NewDGAdJson(activity)
        dgAdJson.dgAdJsonListener = GriffinAdJsonListener(this, activity)

        val url = if (DataTransferStation.isUseTestUrl) GriffinConfig.AD_CONFIG_TEST_URL
        else GriffinConfig.AD_CONFIG_URL
        val settings = DataTransferStation.settings
        val paramsJson = JSONObject()

        activityRef?.get()?.let {
            paramsJson.put("package", it.packageName)
        }

        if (!TextUtils.isEmpty(settings.insId)) {
            paramsJson.put("insid", settings.insId)
        }
        // A negative installHours leaves the field out; otherwise hours become fractional days,
        // e.g. 36 hours gives 1.5.
        if (settings.installHours >= 0) {
            val installDays: Float = settings.installHours / 24f
            paramsJson.put("installDays", installDays)
        }

        // 归因渠道广告参数
        appendChannelAttributionParams(paramsJson, settings.channelSource)

        if (settings.memory != 0.0) {
            paramsJson.put("memory", settings.memory)
        }

        if (!TextUtils.isEmpty(settings.countryCode)) {
            // 发送国家码给后台，使用小写代码
            paramsJson.put("country", settings.countryCode.lowercase())
        }
        // Sent on every request, unlike the optional fields above.
        paramsJson.put("verid", GriffinConfig.CONFIG_VERSION)

        // 读取 ad_config
        // A non-empty debug_country_config is used as is, without lowercasing. Otherwise the
        // settings code is lowercased, e.g. "US" gives "ad_config/ad_config_us.txt".
        val debugCountryCode = fetchStringValue("debug_country_config", "")
        val configCountryCode = if (!TextUtils.isEmpty(debugCountryCode)) {
            debugCountryCode
        } else {
            settings.countryCode.lowercase()
        }
        val localConfigFile = String.format(
            GriffinConfig.DEFAULT_LOCAL_AD_CONFIG,
            configCountryCode
        )
        // 默认 ad_config
        val defaultLocalConfigFile = String.format(GriffinConfig.DEFAULT_LOCAL_AD_CONFIG, "all")
        // init itself never creates the mediation manager; that happens later through
        // tryCreateMediationManager.
        dgAdJson.asyncRequestConfig(
            activity,
            url,
            paramsJson,
            localConfigFile,
            defaultLocalConfigFile,
            DataTransferStation.settings.countryCode
        )
    }

    override fun onNetworkStatusDidChange(networkInfo: NetworkInfo?) {
        // A null NetworkInfo counts as disconnected, and losing the network pauses an existing
        // manager at once.
        networkConnected = networkInfo?.isConnected == true
        if (!networkConnected) {
            // 网络不可用时立即停止聚合
            pause()
            return
        }
        // When the network returns and the app is not paused, a manager is created if missing;
        // otherwise the existing one resumes.
        if (!DataTransferStation.contextData.isPaused) {
            if (!tryCreateMediationManager()) {
                mediationManager?.resume()
            }
        }
    }

    override fun pause() {
        mediationManager?.pause()
    }

    override fun resume() {
        val activity = activityRef?.get()
        // A missing activity is treated the same as no network, so nothing is resumed or created.
        networkConnected = activity != null && isNetworkConnected(activity)
        if (!networkConnected) {
            // 未联网时不恢复聚合
            DGAdLog.d(TAG, "网络未连接，忽略广告恢复")
            mediationManager?.pause()
            return
        }
        if (!tryCreateMediationManager()) {
            mediationManager?.resume()
        }
    }

    override fun hideBanner() {
        mediationManager?.hideBanner()
    }

    override fun setBannerPosition(isTop: Boolean) {
        mediationManager?.setBannerPosition(isTop)
    }

    override fun countAd(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Int {
        // Without a manager the count is 0 and no ad is ready, so callers see no inventory rather
        // than an error.
        return mediationManager?.countAd(adType, adGrade, adPlatform) ?: 0
    }

    override fun isAdReady(adType: DGAdType, adGrade: Long?, adPlatform: Long?): Boolean {
        return mediationManager?.isAdReady(adType, adGrade, adPlatform) ?: false
    }

    override fun showAd(token: String, adType: DGAdType, adPlatform: Long?) {
        mediationManager?.showAd(token, adPlatform, adType)
    }


    override fun disableAd(adType: DGAdType) {
        mediationManager?.disableAd(adType)
    }

    /**
     * 按每段 4000 字符分段输出较长的 JSON 日志。
     */
    fun logJSON(json: String) {
        // Example: a 9000-character string logs [0,4000), [4000,8000) and [8000,9000), and an
        // empty string logs nothing.
        var start = 0
        while (start < json.length) {
            val end = start + 4000
            if (end < json.length) {
                DGAdLog.d(TAG, json.substring(start, end))
            } else {
                DGAdLog.d(TAG, json.substring(start, json.length))
            }
            start = end
        }
    }

    /**
     * Returns true only when this call built a new manager. False covers both an existing manager
     * and a deferred or failed creation, so callers follow a false with
     * mediationManager?.resume().
     */
    fun tryCreateMediationManager(): Boolean {
        // The run block runs only while no manager exists, and every path inside it returns, so
        // reaching the last return means a manager was already there.
        mediationManager ?: run {
            if (!networkConnected) {
                DGAdLog.d(TAG, "网络未连接，延迟初始化广告聚合")
                return false
            }
            if (DataTransferStation.contextData.isPaused) {
                DGAdLog.d(TAG, "应用已暂停，延迟初始化广告聚合")
                return false
            }
            // Needs both a live activity and the parsed global config; if either is null, creation
            // waits for a later resume or network change.
            activityRef?.get()?.let { activity ->
                globalConfigParse?.let { configParse ->
                    try {
                        // A throwing constructor is logged and leaves mediationManager null, so
                        // the next trigger tries again.
                        mediationManager = MediationManager(activity, configParse,
                            initElapsedTime ?: SystemClock.elapsedRealtime()
                        )
                        return true
                    } catch (e: Exception) {
                        DGAdLog.e(TAG, "创建聚合管理器异常 : ${e.message}")
                        return false
                    }
                }
            }
            return false
        }
        return false
    }

    companion object {
        private const val TAG = "GriffinTactic"

        @Suppress("MagicNumber")
        @JvmStatic
        fun isNetworkConnected(activity: Activity): Boolean {
            try {
                // A failed cast returns false instead of throwing, and the SecurityException catch
                // covers a missing network-state permission.
                val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                    ?: return false

                @Suppress("DEPRECATION")
                val info = cm.activeNetworkInfo
                @Suppress("DEPRECATION")
                return info != null && info.isConnected
            } catch (e: SecurityException) {
                DGAdLog.e(TAG, "查询网络状态异常 : ${e.message}")
                return false
            }
        }

        /**
         * 解析 DGAdSDK `channelSource` 入参（核心参数：归因渠道），并将
         * 归因渠道、流量投放渠道、归因广告参数追加到广告配置策略请求。
         *
         * 说明：
         * - 保留入参 `channelSource` 的旧版纯字符串（直传 `network_name` + `channelSource`）兼容。
         * - 严格 JSON Object，Key 精确匹配：`userid`/`userId`、`campaign_name`、`network_name`/`channel`
         *   （缺省回退 `channelSource`）、`channelSource`（缺省回退归因渠道）。
         * - 任何非 JSON / 解析失败不影响配置请求（日志 + 忽略）。
         * - 此处日志仅记录「是否解析到字段」，不打印字段值。
         */
        @Suppress("NestedBlockDepth")
        private fun appendChannelAttributionParams(paramsJson: JSONObject, rawChannelSource: String) {
            // The check runs on the raw value, so whitespace-only input is not empty and still
            // reaches the legacy path below.
            if (rawChannelSource.isEmpty()) {
                DGAdLog.d(TAG, "渠道归因参数为空，跳过渠道字段追加")
                return
            }
            val trimmed = rawChannelSource.trim()

            val first = trimmed.firstOrNull()
            // Only input that starts with a brace or bracket is treated as JSON; anything else,
            // e.g. "organic", is sent as both network_name and channelSource.
            if (first != '{' && first != '[') {
                // 旧版字符串兼容：原样追加
                paramsJson.put("network_name", rawChannelSource)
                paramsJson.put("channelSource", rawChannelSource)
                DGAdLog.d(TAG, "渠道归因参数使用旧版字符串，已原样追加 network_name、channelSource")
                return
            }

            val parsed = try {
                // 严格 JSON：拒绝数组、尾随垃圾字符等非对象内容
                val tokener = JSONTokener(trimmed)
                val value = tokener.nextValue()
                if (value !is JSONObject) {
                    DGAdLog.w(TAG, "渠道归因参数不是 JSON 对象，已忽略，不影响配置请求")
                    return
                }
                // nextClean returns the zero char only at the end of input, so "{...} x" is
                // rejected while trailing whitespace is accepted.
                if (tokener.nextClean() != 0.toChar()) {
                    DGAdLog.w(TAG, "渠道归因 JSON 对象后存在多余内容，已忽略，不影响配置请求")
                    return
                }
                value
            } catch (_: JSONException) {
                DGAdLog.w(TAG, "渠道归因 JSON 格式错误，已忽略，不影响配置请求")
                return
            }

            // userid 兼容 userId 写法（均仅写入规范字段 userid）
            val userId = optNonBlankString(parsed, "userid") ?: optNonBlankString(parsed, "userId")
            val campaignName = optNonBlankString(parsed, "campaign_name")
            // 流量投放渠道：读取 channelSource
            var deliveryChannel = optNonBlankString(parsed, "channelSource")
            // 归因渠道：network_name 回退 channel，两者均无时回退流量投放渠道
            val attributedChannel = optNonBlankString(parsed, "network_name")
                ?: optNonBlankString(parsed, "channel")
                ?: deliveryChannel
            // 流量投放渠道缺省时回退归因渠道
            if (deliveryChannel == null) {
                // Example: {"channel":"x"} gives x for network_name and, through this fallback, x
                // for channelSource; {"channelSource":"y"} gives y for both.
                deliveryChannel = attributedChannel
            }

            // Only non-null values are written, so an object with no usable key adds no fields,
            // and the log reports 无.
            if (userId != null) paramsJson.put("userid", userId)
            if (campaignName != null) paramsJson.put("campaign_name", campaignName)
            if (attributedChannel != null) paramsJson.put("network_name", attributedChannel)
            if (deliveryChannel != null) paramsJson.put("channelSource", deliveryChannel)

            DGAdLog.d(TAG, buildString {
                append("渠道归因 JSON 解析完成，已追加字段：")
                append(
                    listOfNotNull(
                        userId?.let { "userid（已脱敏）" },
                        campaignName?.let { "campaign_name" },
                        attributedChannel?.let { "network_name" },
                        deliveryChannel?.let { "channelSource" }
                    ).joinToString().ifEmpty { "无" }
                )
            })
        }

        /**
         * Key 精确匹配取值：
         * - 值非 String（如 Int 计数值）→ 视为未返回
         * - 去除首尾空格；Key 存在但 trim 后为空串或非字符串 → DEBUG 日志说明已忽略
         */
        @JvmStatic
        fun optNonBlankString(json: JSONObject, key: String): String? {
            // Example: {"userid":12} and {"userid":"  "} both give null and are logged, while a
            // missing key gives null silently because has() is false.
            val raw = json.opt(key)
            val trimmed = (raw as? String)?.trim()?.takeIf { it.isNotEmpty() }
            if (trimmed == null && json.has(key)) {
                DGAdLog.d(TAG, "渠道归因字段 $key 为空或不是字符串，已忽略")
            }
            return trimmed
        }
    }
}
