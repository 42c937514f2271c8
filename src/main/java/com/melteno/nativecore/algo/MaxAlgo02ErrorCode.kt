/*
 * Error categories, each tied to the integer the native layer reports; fromNative returns null for
 * any unmatched integer.
 */
package com.melteno.nativecore.algo

enum class MaxAlgo02ErrorCode(
    internal val nativeCode: Int,
) {
    NONE(0),
    INVALID_ARGUMENT(1),
    SIZE_MISMATCH(2),
    NUMERIC_FAILURE(3),
    JNI_BRIDGE_FAILURE(4),
    UNEXPECTED(5),
    ;

    companion object {
        fun fromNative(code: Int): MaxAlgo02ErrorCode? = entries.firstOrNull { it.nativeCode == code }
    }
}
