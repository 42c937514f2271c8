/*
 * Holds one ad unit's identity, floor eCPM and failure-stage settings; optional fields default to
 * the companion constants, DGAdGrade.Unknown, an empty list or zero.
 */
package com.melteno.maxalgo_02.config

import com.melteno.googlead.common.model.DGAdGrade

data class Algo02AdUnitConfig(
    val adUnitId: String,
    val adUnitName: String,
    val floorEcpm: Double,
    val adGrade: DGAdGrade = DGAdGrade.Unknown,
    val cdGroupSeconds: List<Int> = DEFAULT_CD_GROUP_SECONDS,
    val failureStageSize: Int = DEFAULT_FAILURE_STAGE_SIZE,
    val failureMaxStage: Int = DEFAULT_FAILURE_MAX_STAGE,
    val shieldedAdUnitNames: List<String> = emptyList(),
    val sourceIndex: Int = 0
) {
    companion object {
        /**
         * Default for cdGroupSeconds: five values in seconds, each double the previous, from 2 up
         * to 32.
         */
        val DEFAULT_CD_GROUP_SECONDS: List<Int> = listOf(2, 4, 8, 16, 32)

        const val DEFAULT_FAILURE_STAGE_SIZE: Int = 1

        const val DEFAULT_FAILURE_MAX_STAGE: Int = 3

        /**
         * Zero, unlike the default max stage of 3; no constructor default here uses it.
         */
        const val TERMINAL_FAILURE_MAX_STAGE: Int = 0
    }
}
