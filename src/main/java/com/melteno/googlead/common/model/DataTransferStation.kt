/*
 * Shares one Settings and one ContextData instance across the process. The host fills settings
 * before DGAdSDK.init, and DGAdSDK.pause and resume flip the contextData flag.
 */
package com.melteno.googlead.common.model

import android.graphics.Point
import android.os.Bundle

import org.json.JSONObject

/**
 * 宿主与广告 SDK 之间传递的设置和运行状态。
 */
object DataTransferStation {
    class Settings {
        var insId: String = ""
        /** 安装时长（小时），负数表示未知。 */
        var installHours: Int = -1
        /** 归因渠道参数：JSON 对象字符串，或旧版的纯字符串。 */
        var channelSource: String = ""
        var countryCode: String = ""
        var applovinAppKey: String = ""
        var extraParameter: Bundle? = null
        var isDebuggerEnabled: Boolean = false
        /** 设备总内存（GB），0.0 表示尚未测量。 */
        var memory: Double = 0.0
        /** 配置地址；非空时代替内置地址（例如本机的配置服务）。 */
        var configUrl: String = ""
    }

    class ContextData {
        /**
         * Volatile, so a write by pause or resume on one thread is seen by readers on other
         * threads.
         */
        @Volatile
        var isPaused: Boolean = false
        var isRewardedVideoDisabled: Boolean = false
        var isInterstitialDisabled: Boolean = false
    }

    @JvmStatic
    val settings = Settings()

    @JvmStatic
    val contextData = ContextData()

    /** 为 true 时请求测试配置地址。 */
    @JvmStatic
    var isUseTestUrl = false

    /** Banner 尺寸（dp）。 */
    @JvmStatic
    val bannerSize = Point(320, 50)

    /**
     * getDebugSettings returns this same object, so whatever is written to it is what
     * fetchStringValue and fetchBooleanValue read.
     */
    private val debugSettings = JSONObject()

    /** 调试工具写入的调试设置。 */
    fun getDebugSettings(): JSONObject = debugSettings
}
