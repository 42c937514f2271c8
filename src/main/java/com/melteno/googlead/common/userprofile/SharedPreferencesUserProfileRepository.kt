/*
 * Persists one profile per ad type as a JSON string in a private SharedPreferences file, keyed by
 * the ad type's enum name. read parses that JSON back and write serialises it, so both must use
 * the same short field keys below.
 */
package com.melteno.googlead.common.userprofile

import android.content.Context
import android.content.SharedPreferences
import com.melteno.googlead.common.model.DGAdType
import org.json.JSONObject

internal class SharedPreferencesUserProfileRepository(
    context: Context,
) : UserProfileRepository {
    private val preferences: SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override fun read(adType: DGAdType): PersistedUserProfile? {
        val raw = preferences.getString(keyOf(adType), null) ?: return null
        // Malformed JSON or a missing required key throws inside runCatching and gives null, the
        // same as no stored profile.
        return runCatching {
            val json = JSONObject(raw)
            PersistedUserProfile(
                mean = json.getDouble(KEY_MU),
                logMean = (json.opt(KEY_LOG_MEAN) as? Number)?.toDouble(),
                logVariance = json.getDouble(KEY_LOG_VARIANCE),
                historyFillCount = json.getLong(KEY_COUNT),
            )
        }.getOrNull()
    }

    override fun write(adType: DGAdType, profile: PersistedUserProfile) {
        val raw =
            JSONObject()
                .put(KEY_COUNT, profile.historyFillCount)
                .put(KEY_MU, profile.mean)
                .put(KEY_LOG_MEAN, profile.logMean)
                .put(KEY_LOG_VARIANCE, profile.logVariance)
                .toString()

        // apply updates memory at once and writes to disk in the background.
        preferences.edit().putString(keyOf(adType), raw).apply()
    }

    /**
     * Renaming a DGAdType constant changes its key, so profiles stored under the old name are no
     * longer found.
     */
    private fun keyOf(
        adType: DGAdType,
    ): String = KEY_PREFIX + adType.name

    private companion object {
        const val PREFERENCES_NAME = "dg_user_profile"
        const val KEY_PREFIX = "profile_v1_"
        const val KEY_COUNT = "cnt"
        const val KEY_MU = "mu"
        const val KEY_LOG_MEAN = "log_mean"
        const val KEY_LOG_VARIANCE = "log_var"
    }
}
