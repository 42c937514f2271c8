/*
 * Raw native call output: status, code, detail and values, checked by the bridge.
 */
package com.melteno.nativecore.algo

internal data class NativeMaxAlgo02Result(
    val status: Int,
    val code: Int,
    val detail: String?,
    val values: DoubleArray,
)
