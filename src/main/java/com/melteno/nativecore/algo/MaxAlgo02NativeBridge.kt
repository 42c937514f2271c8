package com.melteno.nativecore.algo

import com.melteno.nativecore.userprofile.UserProfileCalculationErrorCode

/**
 * 将 userprofile 的 native 错误码逐项映射为 MaxAlgo02 错误码。
 */
internal fun UserProfileCalculationErrorCode.toMaxAlgo02ErrorCode(): MaxAlgo02ErrorCode =
    when (this) {
        // There is no else branch, so a new source entry fails compilation until it is mapped
        // here.
        UserProfileCalculationErrorCode.INVALID_ARGUMENT -> MaxAlgo02ErrorCode.INVALID_ARGUMENT
        UserProfileCalculationErrorCode.NUMERIC_FAILURE -> MaxAlgo02ErrorCode.NUMERIC_FAILURE
        // The names differ here: NATIVE_BRIDGE_FAILURE becomes JNI_BRIDGE_FAILURE.
        UserProfileCalculationErrorCode.NATIVE_BRIDGE_FAILURE -> MaxAlgo02ErrorCode.JNI_BRIDGE_FAILURE
        UserProfileCalculationErrorCode.UNEXPECTED -> MaxAlgo02ErrorCode.UNEXPECTED
    }
