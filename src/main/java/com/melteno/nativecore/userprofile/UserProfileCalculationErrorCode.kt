/*
 * Lists the four failure kinds an issue can report for calculations.
 */
package com.melteno.nativecore.userprofile

enum class UserProfileCalculationErrorCode {
    INVALID_ARGUMENT,
    NUMERIC_FAILURE,
    NATIVE_BRIDGE_FAILURE,
    UNEXPECTED
}
