/*
 * Both methods take the same algorithm, ad-type and global configs plus the mediation list. One
 * collects MAX units; the other builds the DynamicMaxPlacement for one ad type. The lists are
 * star-projected, so their elements need casts.
 */
package com.melteno.googlead.common.listener

import android.app.Activity

import com.melteno.googlead.common.model.DGAdType

import org.json.JSONObject

/**
 * DynamicMax 的算法：收集 MAX 广告位，并为一种广告类型创建 placement。
 */
interface DynamicMaxAlgorithm {
    fun collectMaxUnitIds(
        adType: DGAdType,
        algorithmConfig: JSONObject,
        adTypeConfig: JSONObject,
        globalConfig: JSONObject,
        allMediation: List<*>,
    ): List<*>

    fun createPlacement(
        activity: Activity,
        adType: DGAdType,
        algorithmConfig: JSONObject,
        adTypeConfig: JSONObject,
        globalConfig: JSONObject,
        allMediation: List<*>,
    ): DynamicMaxPlacement
}
