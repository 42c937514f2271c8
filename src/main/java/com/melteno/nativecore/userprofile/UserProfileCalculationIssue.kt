/*
 * Pairs one failure kind with a detail text that is never null.
 */
package com.melteno.nativecore.userprofile

data class UserProfileCalculationIssue(val code: UserProfileCalculationErrorCode, val detail: String)
