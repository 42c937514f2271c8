/*
 * Adapter for one mediation. init receives its own config object, the global config and the names
 * of all mediations. After that the caller drives the adapter's lifecycle and show calls, and
 * getMediation reports which DGAdMedian it serves.
 */
package com.melteno.googlead.common.listener

import android.app.Activity

import com.melteno.googlead.common.model.DGAdMedian
import com.melteno.googlead.common.model.DGAdType

import org.json.JSONObject

/**
 * 一个聚合的接入（Helper），由 MediationManager 按类名创建。
 */
interface MediationListener {
    fun getMediation(): DGAdMedian
    fun init(activity: Activity, jsonObject: JSONObject, globalConfig: JSONObject, allMediation: ArrayList<String>)
    fun pause()
    fun resume()
    fun disableAd(adType: DGAdType)
    fun hideBanner()
    fun setBannerPosition(isTop: Boolean)
    fun show(token: String, adPlatform: Long?, adType: DGAdType, transactionId: String?)
}
