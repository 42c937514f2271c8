/*
 * Bundles a status, a code, optional detail text and numeric values.
 */
package com.melteno.nativecore.userprofile

data class NativeUserProfileResult(val status: Int, val code: Int, val detail: String?, val values: DoubleArray)
