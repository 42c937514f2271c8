/*
 * Initializes the AppLovin SDK instance tied to the activity and can switch off its automatic
 * retry of failed loads before initialize is called.
 */
package com.melteno.applovinadapter

import android.app.Activity

import com.applovin.sdk.AppLovinSdk
import com.melteno.googlead.common.utils.DGAdLog

object ApplovinHelper {
    private const val TAG = "ApplovinHelper"

    /**
     * 初始化 AppLovin MAX SDK；完成后在主线程回调 callback。disableAutoRetry 为 true 时关闭 SDK 对加载失败的自动重试。
     */
    fun init(
        activity: Activity,
        disableAutoRetry: Boolean,
        adUnitIds: List<String>,
        sdkKey: String,
        callback: AppLovinSdk.SdkInitializationListener,
    ) {
        val sdk = AppLovinSdk.getInstance(activity)
        // The parameter is written before initialize. When disableAutoRetry is false nothing is
        // written, so any earlier value is left as it was.
        if (disableAutoRetry) sdk.settings.setExtraParameter("disable_auto_retry", "true")
        DGAdLog.d(TAG, "开始初始化 AppLovin SDK ${AppLovinSdk.VERSION}, adUnitIds=$adUnitIds")
        sdk.initialize(sdkKey, callback)
    }
}
