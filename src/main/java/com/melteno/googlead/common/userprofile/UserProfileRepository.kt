/*
 * Reads and writes one persisted profile per ad type. read may return null, as the
 * SharedPreferences implementation does for missing or unparsable data.
 */
package com.melteno.googlead.common.userprofile

import com.melteno.googlead.common.model.DGAdType

internal interface UserProfileRepository {
    fun read(adType: DGAdType): PersistedUserProfile?

    fun write(adType: DGAdType, profile: PersistedUserProfile)
}
