/*
 * Wraps a calculation issue as an IllegalStateException whose message lists algorithm, code and
 * detail.
 */
package com.melteno.nativecore.algo

class MaxAlgo02CalculationException(
    val issue: MaxAlgo02CalculationIssue,
) : IllegalStateException(
    "MaxAlgo-02 计算失败: algorithm=${issue.algorithm.logName}, code=${issue.code.name}, detail=${issue.detail}",
)
