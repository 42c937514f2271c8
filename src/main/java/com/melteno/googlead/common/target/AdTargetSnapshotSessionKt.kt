@file:JvmName("AdTargetSnapshotSessionKt")

package com.melteno.googlead.common.target

import com.melteno.googlead.common.model.AdTargetInfo

/**
 * Only the seven listed keys are read; others are ignored. The check runs on the normalized
 * result.
 */
fun materialSnapshot(values: Map<String, String?>): AdTargetInfo? {
    val info = AdTargetInfo(
        targetAppName = values["targetAppName"],
        appStoreId = values["appStoreId"],
        targetBundleId = values["targetBundleId"],
        advertiserName = values["advertiserName"],
        advertiserDomain = values["advertiserDomain"],
        destinationUrl = values["destinationUrl"],
        videoUrl = values["videoUrl"],
    ).normalized()
    val hasMaterial = listOf(
        info.targetAppName,
        info.appStoreId,
        info.targetBundleId,
        info.advertiserName,
        info.advertiserDomain,
        info.destinationUrl,
        info.videoUrl,
    ).any { it != null }
    // A map of only nulls, e.g. {"videoUrl" to null}, yields null.
    return if (hasMaterial) info else null
}
