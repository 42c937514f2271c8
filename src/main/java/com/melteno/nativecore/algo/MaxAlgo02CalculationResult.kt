/*
 * Success holds a value; Failure holds an issue and, typed Nothing, fits any result type.
 */
package com.melteno.nativecore.algo

sealed interface MaxAlgo02CalculationResult<out T> {
    data class Success<T>(
        val value: T,
    ) : MaxAlgo02CalculationResult<T>

    data class Failure(
        val issue: MaxAlgo02CalculationIssue,
    ) : MaxAlgo02CalculationResult<Nothing>
}
