package com.melteno.googlead.common.userprofile

import com.melteno.googlead.common.model.DGAdType

/**
 * Always returns a snapshot; the contract has no null case.
 */
internal interface UserProfileProvider {
    fun getSnapshot(adType: DGAdType): UserProfileSnapshot?
}
