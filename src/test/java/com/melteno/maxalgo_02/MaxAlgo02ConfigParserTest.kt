/*
 * Feeds MaxAlgo02ConfigParser a two-unit rewarded config and checks the parsed result. Units come
 * out sorted by floor, with grades, failure stages, the transition matrix and the retry tick read
 * from the JSON. Changing the low unit's floor, or asking for Banner, must make the result
 * invalid.
 */
package com.melteno.maxalgo_02

import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdType
import com.melteno.maxalgo_02.config.MaxAlgo02ConfigParser
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MaxAlgo02ConfigParserTest {
    /**
     * Only l1's floor_ecpm varies; it is typed Any so any JSON literal, including a negative
     * number, can be spliced in.
     */
    private fun config(lowFloor: Any) = JSONObject(
        """
        {"ad_units": [
            {"ad_unit_id": "unit_low", "ad_unit_name": "l1", "floor_ecpm": $lowFloor},
            {"ad_unit_id": "unit_high", "ad_unit_name": "h1", "floor_ecpm": 10}
         ],
         "failure_adjustment": {"min_probe": 0.1,
            "transition_matrix": {"ad_unit_names": ["h1", "l1"], "values": [[0, 1], [0, 0]]}},
         "routing_timing_seconds": {"retry_tick": 5}}
        """
    )

    @Test
    fun parsesUnitsByFloorDescendingAndRejectsABadField() {
        val parsed = MaxAlgo02ConfigParser().parseAdTypeConfig(DGAdType.RewardedVideo, config(2))
        assertTrue(parsed.validationErrors.toString(), parsed.isValid)
        // The JSON lists l1 first, but h1 (floor 10) comes out before l1 (floor 2).
        assertEquals(listOf("h1", "l1"), parsed.adUnits.map { it.adUnitName })
        assertEquals(listOf(DGAdGrade.High, DGAdGrade.Low), parsed.adUnits.map { it.adGrade })
        // the lowest floor is the terminal unit
        assertEquals(listOf(3, 0), parsed.adUnits.map { it.failureMaxStage })
        // Matrix rows stay in the order of ad_unit_names, so h1's row, which sends all of its
        // weight to l1, is first.
        assertEquals(listOf(listOf(0.0, 1.0), listOf(0.0, 0.0)), parsed.failureAdjustment.transitionMatrix.values)
        assertEquals(5, parsed.routingTimingSeconds.retryTick)

        // A floor of -1 fails validation, and the error text names the offending field.
        val bad = MaxAlgo02ConfigParser().parseAdTypeConfig(DGAdType.RewardedVideo, config(-1))
        assertFalse(bad.isValid)
        assertTrue(bad.validationErrors.any { "floor_ecpm" in it })
        // The same config that is valid for RewardedVideo is rejected for Banner, so validity also
        // depends on the ad type.
        assertFalse(MaxAlgo02ConfigParser().parseAdTypeConfig(DGAdType.Banner, config(2)).isValid)
    }
}
