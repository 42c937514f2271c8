/*
 * Fetches the ad config off the main thread and delivers it on the main thread. Each request
 * starts its own thread. That thread tries the server first, then the country asset, then the
 * default asset, and keeps the first one that parses as JSON along with a label naming its source.
 * The result reaches dgAdJsonListener through DGAdHandler.postInMain. If every source fails, the
 * code only logs an error.
 */
package com.melteno.googlead.common.fundation.json

import android.app.Activity
import android.content.Context

import com.melteno.googlead.common.model.DataTransferStation
import com.melteno.googlead.common.utils.DGAdHandler
import com.melteno.googlead.common.utils.DGAdLog

import org.json.JSONObject

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * 广告配置到达时的回调；source 说明配置来自服务器还是哪个本地文件。
 */
interface DGAdJsonListener {
    fun onJsonLoaded(json: JSONObject, source: String)
}

/**
 * 异步请求广告配置：先请求配置地址，失败时依次读取国家的本地配置和默认本地配置。
 */
class NewDGAdJson(context: Context) {
    /**
     * Falls back to the given context when there is no application context. Assets are read
     * through this context.
     */
    private val appContext: Context = context.applicationContext ?: context

    var dgAdJsonListener: DGAdJsonListener? = null

    fun asyncRequestConfig(
        activity: Activity,
        url: String,
        params: JSONObject,
        localConfigFile: String,
        defaultLocalConfigFile: String,
        countryCode: String,
    ) {
        // 宿主设置的 configUrl 优先（例如本机的配置服务）
        val requestUrl = DataTransferStation.settings.configUrl.ifEmpty { url }
        Thread {
            var source = requestUrl
            // The elvis chain stops at the first non-null result, and source follows it. For
            // example, a server failure followed by a readable country file leaves source equal to
            // localConfigFile.
            val json = requestServer(requestUrl, params)
                ?: readAsset(localConfigFile).also { source = localConfigFile }
                ?: readAsset(defaultLocalConfigFile).also { source = defaultLocalConfigFile }
            if (json == null) {
                DGAdLog.e(TAG, "广告配置获取失败：服务器与本地配置均不可用，country=$countryCode")
                return@Thread
            }
            DGAdLog.d(TAG, "广告配置来源：$source，activity=${activity.localClassName}")
            // The listener is read when the posted task runs, not when the thread started.
            DGAdHandler.postInMain { dgAdJsonListener?.onJsonLoaded(json, source) }
        }.start()
    }

    private fun requestServer(url: String, params: JSONObject): JSONObject? {
        // Builds key=value pairs, URL-encoded as UTF-8 and joined by &. For example, {"a":"x
        // y","b":2} gives a=x+y&b=2.
        val query = params.keys().asSequence().joinToString("&") { key ->
            "${URLEncoder.encode(key, "UTF-8")}=${URLEncoder.encode(params.opt(key).toString(), "UTF-8")}"
        }
        return try {
            val connection = URL(url + query).openConnection() as HttpURLConnection
            // Connect and read each allow 10 000 ms, so a stalled server can delay the asset
            // fallback by about 20 s.
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    DGAdLog.e(TAG, "配置请求失败：code=${connection.responseCode}")
                    null
                } else {
                    JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            DGAdLog.e(TAG, "配置请求异常：${e.message}")
            null
        }
    }

    /**
     * A missing asset, or text that is not a JSON object, yields null and a debug log line.
     */
    private fun readAsset(fileName: String): JSONObject? = try {
        JSONObject(appContext.assets.open(fileName).bufferedReader().use { it.readText() })
    } catch (e: Exception) {
        DGAdLog.d(TAG, "本地配置不可用：$fileName")
        null
    }

    companion object {
        private const val TAG = "NewDGAdJson"
        private const val TIMEOUT_MS = 10_000
    }
}
