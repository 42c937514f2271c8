/*
 * Maps a failure count to a fallback position one full stage below the current stage.
 */
package com.melteno.maxalgo_02.runtime

import kotlin.ranges.coerceAtLeast

/**
 * 失败次数回调恢复规则。
 *
 * 基于：
 * - 当前 `failCount`
 * - 每个失败档位的阶段大小
 * 计算 fallback 目标位置。
 */
object MaxAlgo02FailureCountRecoveryCalculator {

    fun calculate(
        failCount: Int,
        failureStageSize: Int,
    ): Int {
        require(failCount >= 0) { "失败次数不能小于 0" }
        require(failureStageSize > 0) { "失败阶段大小必须大于 0" }

        if (failCount == 0) {
            return 0
        }

        // Integer division drops a partial stage: failCount 7 with stage size 3 gives (2-1)*3 = 3,
        // while failCount 2 gives -3, clamped to 0.
        return ((failCount / failureStageSize) - 1)
            .times(failureStageSize)
            .coerceAtLeast(0)
    }
}
