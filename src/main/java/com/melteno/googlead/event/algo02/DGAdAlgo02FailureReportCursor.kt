/*
 * Turns cumulative per-ad-unit failure totals into increments since the previous call. One
 * instance keeps the last totals for each ad type and normalized unit name in finalizedByKey. The
 * same cursor must therefore be reused across reports, and every valid entry replaces its stored
 * baseline, even when it produces no output.
 */
package com.melteno.googlead.event.algo02

import com.melteno.googlead.common.model.DGAdType

class DGAdAlgo02FailureReportCursor {

    private val finalizedByKey = LinkedHashMap<String, DGAdAlgo02ReportedFailure>()

    // Returns, per ad unit, only the failures added since the last finalized report.
    fun advance(
        adType: DGAdType,
        reportedFailures: List<DGAdAlgo02ReportedFailure>,
    ): List<DGAdAlgo02ReportedFailure> {
        val unreportedFailures = mutableListOf<DGAdAlgo02ReportedFailure>()
        reportedFailures.forEach { reportedFailure ->
            val adUnitName = DGAdAlgo02AdUnitNameNormalizer.normalize(reportedFailure.adUnitName)
            // Skipped entries leave their stored totals untouched.
            if (adUnitName.isBlank() || reportedFailure.failCount <= 0) {
                return@forEach
            }

            // Names are normalized first, so "foo" and "max_foo" share one key.
            val key = "${adType.name}|$adUnitName"
            val previous = finalizedByKey[key]
            val current = reportedFailure.copy(
                adUnitName = adUnitName,
                failCount = reportedFailure.failCount.coerceAtLeast(0),
                failTotalDuration = reportedFailure.failTotalDuration.coerceAtLeast(0L),
            )
            // The baseline is stored before the delta check, so a falling count becomes the new
            // baseline. With a stored 5 and a current 3, nothing is reported, and a later 4 then
            // reports 1.
            finalizedByKey[key] = current

            val countDelta = current.failCount - (previous?.failCount ?: 0)
            if (countDelta <= 0) {
                return@forEach
            }

            // With a stored 2 failures and 300 duration and a current 5 and 800, the output is 3
            // and 500. A shrinking duration reports 0.
            val durationDelta = (
                current.failTotalDuration - (previous?.failTotalDuration ?: 0L)
                ).coerceAtLeast(0L)
            unreportedFailures += DGAdAlgo02ReportedFailure(
                adUnitName = adUnitName,
                failCount = countDelta,
                failTotalDuration = durationDelta,
            )
        }
        return unreportedFailures
    }
}
