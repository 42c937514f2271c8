/*
 * Holds the latest remote switch object in one shared instance. setConfig swaps the whole object,
 * and the volatile field makes the swap visible to other threads. A missing key returns the
 * caller's default.
 */
package com.melteno.googlead.common.model

import org.json.JSONObject

/**
 * 远程开关：取自广告配置的 globalConfig。
 */
class DGAdRemoteConfig private constructor() {
    @Volatile
    private var config = JSONObject()

    fun setConfig(config: JSONObject) {
        this.config = config
    }

    fun getBoolForKey(key: String, default: Boolean): Boolean = config.optBoolean(key, default)

    companion object {
        private val instance = DGAdRemoteConfig()

        @JvmStatic
        fun getInstance(): DGAdRemoteConfig = instance
    }
}
