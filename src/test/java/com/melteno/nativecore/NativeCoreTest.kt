/*
 * Exercises the native calculation bridges on hand-worked inputs. The value and code helpers
 * unwrap a Success or a Failure result, and each test pairs a worked value with a rejected
 * argument. The tests cover the request probability, the base slot probabilities and the failure
 * adjustment, and check that the user-profile update rejects a non-positive eCPM.
 */
package com.melteno.nativecore

import com.melteno.nativecore.algo.MaxAlgo02CalculationResult
import com.melteno.nativecore.algo.MaxAlgo02ErrorCode
import com.melteno.nativecore.algo.MaxAlgo02NativeBridge
import com.melteno.nativecore.userprofile.UserProfileCalculationErrorCode
import com.melteno.nativecore.userprofile.UserProfileCalculationResult
import com.melteno.nativecore.userprofile.UserProfileNativeBridge
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.ln

/** The native library on hand-worked inputs (the formulas are in melteno_native_core.c). */
@RunWith(RobolectricTestRunner::class)
class NativeCoreTest {
    /**
     * The cast throws if the call returned a Failure, so an unexpected failure stops the test at
     * this point.
     */
    private fun <T> value(result: MaxAlgo02CalculationResult<T>): T = (result as MaxAlgo02CalculationResult.Success).value

    /**
     * Mirrors value: an unexpected Success fails the cast.
     */
    private fun code(result: MaxAlgo02CalculationResult<*>) = (result as MaxAlgo02CalculationResult.Failure).issue.code

    @Test
    fun requestProbabilityFallsAsTheCacheOutgrowsTheUsersMean() {
        // 2^(-4 * 30 / 120) = 2^-1
        assertEquals(0.5, value(MaxAlgo02NativeBridge.calculateRequestProbabilityResult(30.0, 120.0, 4.0, 2.0)), 1e-9)
        // With nothing cached the exponent is 0, so the probability is 2^0 = 1.
        assertEquals(1.0, value(MaxAlgo02NativeBridge.calculateRequestProbabilityResult(0.0, 120.0, 4.0, 2.0)), 1e-9)
        // A user mean of 0 is rejected with INVALID_ARGUMENT rather than producing a value.
        assertEquals(
            MaxAlgo02ErrorCode.INVALID_ARGUMENT,
            code(MaxAlgo02NativeBridge.calculateRequestProbabilityResult(30.0, 0.0, 4.0, 2.0)),
        )
    }

    @Test
    fun slotWeightsFollowTheFloorsPositionWhenEveryFloorIsCleared() {
        // A point profile at ~116 clears every floor and there is no cache: weights are floor/120, normalised.
        val weights = value(
            MaxAlgo02NativeBridge.calculateAdSlotBaseProbabilitiesResult(
                doubleArrayOf(100.0, 50.0, 10.0), 0.0, 120.0, ln(120.0) - 0.03125, 0.0, 0.1, 1.0, 1.0, 2.0,
            ),
        )
        // Floors sum to 160, so 100/160 = 0.625, 50/160 = 0.3125 and 10/160 = 0.0625.
        assertArrayEquals(doubleArrayOf(0.625, 0.3125, 0.0625), weights, 1e-9)
        // An empty floor array is rejected as INVALID_ARGUMENT.
        assertEquals(
            MaxAlgo02ErrorCode.INVALID_ARGUMENT,
            code(MaxAlgo02NativeBridge.calculateAdSlotBaseProbabilitiesResult(DoubleArray(0), 0.0, 120.0, 4.7, 0.25, 0.1, 1.0, 1.0, 2.0)),
        )
    }

    @Test
    fun failuresMoveWeightDownTheUnitsAlongTheMatrix() {
        // Units 0 and 1 at their last stage keep minProbe (5%) and pass the rest on: 0 -> 40% to 1, 60% to 2; 1 -> 2.
        val matrix = doubleArrayOf(0.0, 0.4, 0.6, 0.0, 0.0, 1.0, 0.0, 0.0, 0.0)
        val adjusted = value(
            MaxAlgo02NativeBridge.adjustProbabilitiesByFailureCountsResult(
                doubleArrayOf(0.5, 0.3, 0.2), intArrayOf(3, 3, 0), intArrayOf(1, 1, 1), intArrayOf(3, 3, 0), 0.05, matrix,
            ),
        )
        // Unit 0 keeps 0.5 × 0.05 = 0.025 and passes 0.475 on: 0.19 to unit 1 and 0.285 to unit 2.
        // Unit 1 then holds 0.49, keeps 0.0245 and passes 0.4655 to unit 2, which ends at 0.2 +
        // 0.285 + 0.4655 = 0.9505. The weights still sum to 1.
        assertArrayEquals(doubleArrayOf(0.025, 0.0245, 0.9505), adjusted, 1e-9)
        // The second argument has two entries for three units, which gives SIZE_MISMATCH.
        assertEquals(
            MaxAlgo02ErrorCode.SIZE_MISMATCH,
            code(
                MaxAlgo02NativeBridge.adjustProbabilitiesByFailureCountsResult(
                    doubleArrayOf(0.5, 0.3, 0.2), intArrayOf(3, 3), intArrayOf(1, 1, 1), intArrayOf(3, 3, 0), 0.05, matrix,
                ),
            ),
        )
    }

    @Test
    fun userProfileUpdateRejectsANonPositiveEcpm() {
        // the update itself is checked through UserProfileService (UserProfileServiceTest)
        val failure = UserProfileNativeBridge.updateResult(0.0, 120.0, ln(120.0), 0.0625, 0.2, 0.08)
            as UserProfileCalculationResult.Failure
        assertEquals(UserProfileCalculationErrorCode.INVALID_ARGUMENT, failure.issue.code)
    }
}
