/*
 * Maps each price grade to one mask bit.
 */
package com.melteno.googlead.common.model

/**
 * 广告价格档位；value 是位掩码中的一位，宿主用多位的掩码筛选档位。
 */
enum class DGAdGrade(val value: Long) {
    Unknown(0L),
    High(1L),
    Middle(1L shl 1),
    Low(1L shl 2);

    /**
     * Bitwise test: mask 3 hits High (1) and Middle (2). Unknown has value 0 and never hits.
     */
    fun isHit(mask: Long): Boolean = value and mask != 0L

    companion object {
        @JvmStatic
        fun fromValue(value: Long): DGAdGrade = entries.firstOrNull { it.value == value } ?: Unknown
    }
}
