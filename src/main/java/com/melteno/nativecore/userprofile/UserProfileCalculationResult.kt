/*
 * Success wraps a value; Failure wraps an issue and, being typed Nothing, fits any T.
 */
package com.melteno.nativecore.userprofile

sealed interface UserProfileCalculationResult<out T> {
    data class Success<T>(val value: T) : UserProfileCalculationResult<T>
    data class Failure(val issue: UserProfileCalculationIssue) : UserProfileCalculationResult<Nothing>
}
