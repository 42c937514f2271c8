/*
 * Renders a MaxAlgo02Config as log text. It writes one line per ad unit in config order, then four
 * fixed lines: request probability, slot weight, failure adjustment with its matrix, and routing
 * timing.
 */
package com.melteno.maxalgo_02.obf

import com.melteno.maxalgo_02.config.MaxAlgo02Config

/**
 * 有效配置的明细日志：每个广告位一行，再加各组算法参数。
 */
internal object Algo02ConfigLogFormatter {
    fun buildDetailLines(config: MaxAlgo02Config): List<String> {
        val lines = config.adUnits.map { unit ->
            "广告位：名称=${unit.adUnitName}，ID=${unit.adUnitId}，底价=${unit.floorEcpm}，档位=${unit.adGrade}，" +
                "冷却组=${unit.cdGroupSeconds}，失败阶段大小=${unit.failureStageSize}，最大失败阶段=${unit.failureMaxStage}，" +
                "屏蔽=${unit.shieldedAdUnitNames}"
        }
        val probability = config.requestProbability
        val weight = config.slotWeight
        val failure = config.failureAdjustment
        val timing = config.routingTimingSeconds
        // The parameter lines always follow the unit lines, so a config with no units still yields
        // exactly four lines.
        return lines + listOf(
            "请求概率：λ1=${probability.lambda1}，β1=${probability.beta1}",
            "广告位权重：ω=${weight.omega}，α2=${weight.alpha2}，λ2=${weight.lambda2}，β2=${weight.beta2}",
            "失败调整：minProbe=${failure.minProbe}，矩阵顺序=${failure.transitionMatrix.adUnitNames}，矩阵=${failure.transitionMatrix.values}",
            "时序(秒)：retryTick=${timing.retryTick}，firstRequestDelay=${timing.firstRequestDelay}，" +
                "cacheConsumed=${timing.cacheConsumedTriggerDelay}，networkCallback=${timing.networkCallbackTriggerDelay}，" +
                "slotStateChanged=${timing.slotStateChangedTriggerDelay}",
        )
    }
}
