/*
 * Builds the batch of lifetime profile properties, a mean and a log variance, for interstitial and
 * rewarded video ads. build runs the same check for each type in turn, interstitial first. A type
 * whose data is unchanged or invalid adds nothing, while the other type can still be reported. The
 * two maps come back together: properties holds the values, and syncedFillCounts holds the fill
 * count each type's values were taken from.
 */
package com.melteno.googlead.event.userproperty

import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.userprofile.UserProfileSnapshot
import com.melteno.googlead.common.utils.DGAdLog

internal object DGAdUserProfilePropertyMapper {

    private const val TAG = "DGAdLifetimeValue"

    fun build(
        snapshotProvider: (DGAdType) -> UserProfileSnapshot?,
        syncedCountProvider: (DGAdType) -> Long
    ): DGAdUserProfilePropertyBatch {
        // Linked maps keep insertion order, so interstitial keys always come before rewarded video
        // keys.
        val properties = linkedMapOf<String, Double>()
        val syncedFillCounts = linkedMapOf<DGAdType, Long>()
        appendChangedProfile(
            adType = DGAdType.Interstitial,
            meanProperty = "lifetime_fs_ecpm_mean",
            logVarianceProperty = "lifetime_fs_ecpm_stddev",
            snapshotProvider = snapshotProvider,
            syncedCountProvider = syncedCountProvider,
            properties = properties,
            syncedFillCounts = syncedFillCounts
        )
        appendChangedProfile(
            adType = DGAdType.RewardedVideo,
            meanProperty = "lifetime_rv_ecpm_mean",
            logVarianceProperty = "lifetime_rv_ecpm_stddev",
            snapshotProvider = snapshotProvider,
            syncedCountProvider = syncedCountProvider,
            properties = properties,
            syncedFillCounts = syncedFillCounts
        )
        return DGAdUserProfilePropertyBatch(properties, syncedFillCounts)
    }

    /**
     * 每种广告类型独立判断，仅在 historyFillCount 有新增时上报。
     */
    private fun appendChangedProfile(
        adType: DGAdType,
        meanProperty: String,
        logVarianceProperty: String,
        snapshotProvider: (DGAdType) -> UserProfileSnapshot?,
        syncedCountProvider: (DGAdType) -> Long,
        properties: MutableMap<String, Double>,
        syncedFillCounts: MutableMap<DGAdType, Long>
    ) {
        // A null snapshot skips the type without touching either map.
        val snapshot = snapshotProvider(adType) ?: return
        val fillCount = snapshot.historyFillCount
        // Any fill count that differs from the synced count, lower as well as higher, counts as a
        // change. For example, synced 5 with fillCount 7 goes on, while 5 against 5, or a count of
        // 0, stops here.
        if (fillCount <= 0L || fillCount == syncedCountProvider(adType)) {
            return
        }
        val mu = snapshot.profile.mean
        val logVar = snapshot.profile.logVariance
        // Rejects NaN, infinities, a mean at or below zero and a negative log variance. For
        // example, mu 0.0 is logged and skipped, and syncedFillCounts gets no entry for that type.
        if (!mu.isFinite() || mu <= 0.0 || !logVar.isFinite() || logVar < 0.0) {
            DGAdLog.e(
                TAG,
                "用户画像属性未上报：广告类型=${adType.name}，mu=$mu，logVar=$logVar"
            )
            return
        }
        // The two values and the synced count are written together, so a type is in
        // syncedFillCounts exactly when its two properties are in properties.
        properties[meanProperty] = mu
        properties[logVarianceProperty] = logVar
        syncedFillCounts[adType] = fillCount
    }
}
