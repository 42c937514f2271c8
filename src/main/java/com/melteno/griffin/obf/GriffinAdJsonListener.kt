/*
 * Handles each delivered config JSON on behalf of GriffinTactic. It logs the JSON and stores a
 * GlobalConfigParse on the tactic. When a global config is present, it pushes it to
 * DGAdRemoteConfig, flushes pending algo02 failures and configures UserProfileService, in that
 * order. Last, it asks the tactic to create the mediation manager.
 */
package com.melteno.griffin.obf

import android.app.Activity

import com.melteno.googlead.common.fundation.json.DGAdJsonListener
import com.melteno.googlead.common.model.DGAdRemoteConfig
import com.melteno.googlead.common.userprofile.UserProfileService
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.event.algo02.DGAdAlgo02RouterHandler
import com.melteno.griffin.GriffinTactic
import com.melteno.griffin.parse.GlobalConfigParse

import org.json.JSONObject

import java.lang.ref.WeakReference

/**
 * 配置到达后交给 GriffinTactic：保存解析结果，应用全局配置，再尝试创建聚合管理器。
 */
internal class GriffinAdJsonListener(
    private val tactic: GriffinTactic,
    activity: Activity,
) : DGAdJsonListener {
    /**
     * Held weakly so the listener does not keep the activity alive; it is read only for the log
     * line.
     */
    private val activityRef = WeakReference(activity)

    override fun onJsonLoaded(json: JSONObject, source: String) {
        DGAdLog.d(TAG, "收到广告配置：来源=$source，activity=${activityRef.get() != null}")
        tactic.logJSON(json.toString())
        val parse = GlobalConfigParse(json)
        tactic.globalConfigParse = parse
        parse.getGlobalConfig()?.let { globalConfig ->
            DGAdRemoteConfig.getInstance().setConfig(globalConfig)
            // 发送开关已就绪：补报上次会话遗留的 algo02 请求失败
            DGAdAlgo02RouterHandler.reportStartupPendingFailures()
            UserProfileService.configure(globalConfig)
        }
        tactic.tryCreateMediationManager()
    }

    companion object {
        private const val TAG = "GriffinAdJsonListener"
    }
}
