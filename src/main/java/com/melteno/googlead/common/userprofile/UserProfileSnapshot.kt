package com.melteno.googlead.common.userprofile

import com.melteno.nativecore.userprofile.UserProfile

/**
 * 用户画像的只读结果。
 */
data class UserProfileSnapshot(
    val profile: UserProfile,
    val historyFillCount: Long
)
