package com.melteno.googlead.common.userprofile

import com.melteno.googlead.common.model.DGAdType

/**
 * Returns null for an ad type that keeps no profile.
 */
internal interface UserProfileProvider {
    fun getSnapshot(adType: DGAdType): UserProfileSnapshot?
}
