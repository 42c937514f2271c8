/*
 * A second dynamic MAX algorithm, where MaxAlgo02ConfigParser turns the algorithm config into unit
 * ids and a per-ad-type config. createPlacement wraps that config with the activity, the
 * UserProfileService object and a PriceGradeHelper into a MaxAlgo02Placement. Each step logs under
 * the MaxAlgo02 tag, recording id counts, config validity and error counts.
 */
package com.melteno.maxalgo_02

import android.app.Activity

import com.melteno.googlead.common.listener.DynamicMaxAlgorithm
import com.melteno.googlead.common.model.DGAdGlobalPriceGradeResolver
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.userprofile.UserProfileService
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.maxalgo_02.config.MaxAlgo02ConfigParser
import com.melteno.maxalgo_02.obf.MaxAlgo02Placement
import com.melteno.maxalgo_02.obf.PriceGradeHelper

import org.json.JSONObject

class MaxAlgo02 : DynamicMaxAlgorithm {
    /**
     * One parser instance is shared by both interface methods.
     */
    @JvmField
    internal val configParser = MaxAlgo02ConfigParser()

    override fun collectMaxUnitIds(
        adType: DGAdType,
        algorithmConfig: JSONObject,
        adTypeConfig: JSONObject,
        globalConfig: JSONObject,
        allMediation: List<*>,
    ): List<*> {
        // Only algorithmConfig is passed to the parser, so ids do not depend on the ad type;
        // adType appears only in the log line.
        val ids = configParser.collectMaxUnitIds(algorithmConfig)
        DGAdLog.d(
            "MaxAlgo02",
            "MAX 广告位ID收集完成：广告类型=${adType.name}，数量=${ids.size}，ID列表=$ids",
        )
        return ids
    }

    override fun createPlacement(
        activity: Activity,
        adType: DGAdType,
        algorithmConfig: JSONObject,
        adTypeConfig: JSONObject,
        globalConfig: JSONObject,
        allMediation: List<*>,
    ): MaxAlgo02Placement {
        DGAdLog.d(
            "MaxAlgo02",
            "开始创建 maxAlgo-02 Placement：广告类型=${adType.name}，算法配置字段数=${algorithmConfig.length()}",
        )
        // This local shadows the adTypeConfig parameter, so everything below uses the parsed
        // config rather than the one passed in.
        val adTypeConfig = configParser.parseAdTypeConfig(adType, algorithmConfig)
        val priceGradeResolver = DGAdGlobalPriceGradeResolver(globalConfig)
        DGAdLog.d(
            "MaxAlgo02",
            "maxAlgo-02 Placement 创建结束：广告类型=${adType.name}，配置有效=${adTypeConfig.isValid}，广告位数量=${adTypeConfig.adUnits.size}，配置错误数=${adTypeConfig.validationErrors.size}",
        )
        // The placement is built whatever isValid reports; validity and error count are only
        // logged above.
        return MaxAlgo02Placement(
            adTypeConfig,
            activity,
            UserProfileService,
            PriceGradeHelper(priceGradeResolver),
        )
    }
}
