/*
 * Holds one ad unit's failure count and total failure duration, either as running totals or as
 * increments.
 */
package com.melteno.googlead.event.algo02

data class DGAdAlgo02ReportedFailure(
    val adUnitName: String,
    val failCount: Int,
    val failTotalDuration: Long,
)
