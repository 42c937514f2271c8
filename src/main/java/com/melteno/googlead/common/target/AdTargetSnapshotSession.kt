/*
 * Caches target info per ad object, matched by identity. The cache is gated by a remote-config
 * flag and filled through a Reader. capture collects material once per ad and after that answers
 * through snapshot. snapshot returns the cached info unless the ad's creative id has changed. Both
 * calls turn any exception or linkage error into null.
 */
package com.melteno.googlead.common.target

import com.melteno.googlead.common.model.AdTargetInfo
import com.melteno.googlead.common.model.DGAdRemoteConfig
import java.lang.ref.WeakReference

/**
 * The flag is read on every call. Turning it off at runtime clears all entries on the next capture
 * or snapshot.
 */
class AdTargetSnapshotSession(
    private val enabled: () -> Boolean = {
        DGAdRemoteConfig.getInstance().getBoolForKey("enable_ad_target_collection", false)
    },
    private val reader: AdTargetSnapshotCollector.Reader? = null,
) {

    // The weak reference keeps the cache from holding the ad alive. Entries whose ad was collected
    // are pruned at the start of capture, snapshot and release.
    private data class Entry(
        val ad: WeakReference<Any>,
        val creativeId: String?,
        val info: AdTargetInfo,
    )

    private val entries = ArrayList<Entry>()

    @Synchronized
    fun capture(ad: Any): AdTargetInfo? = safely {
        if (!enabled()) {
            entries.clear()
            return@safely null
        }
        entries.removeAll { it.ad.get() == null }
        /**
         * An ad that is already cached is never collected again, and the result can be null if its
         * creative id has changed since.
         */
        if (entries.any { it.ad.get() === ad }) return@safely snapshot(ad)
        val collector = reader ?: return@safely null
        /**
         * When collect returns null or only null values, nothing is stored, so the next capture
         * asks the reader again.
         */
        val info = collector.collect(ad)?.let { materialSnapshot(it) } ?: return@safely null
        entries += Entry(
            ad = WeakReference(ad),
            creativeId = collector.creativeId(ad),
            info = info,
        )
        info
    }

    @Synchronized
    fun release(ad: Any) {
        entries.removeAll { it.ad.get() == null || it.ad.get() === ad }
    }

    @Synchronized
    fun snapshot(ad: Any): AdTargetInfo? = safely {
        if (!enabled()) {
            entries.clear()
            return@safely null
        }
        entries.removeAll { it.ad.get() == null }
        val entry = entries.firstOrNull { it.ad.get() === ad } ?: return@safely null
        val currentCreativeId = reader?.creativeId(ad)
        // A null id on either side counts as a match. Example: stored "c1" and current "c2"
        // returns null, but the entry stays.
        if (entry.creativeId != null && currentCreativeId != null && entry.creativeId != currentCreativeId) {
            return@safely null
        }
        entry.info
    }

    // LinkageError is caught as well, which covers errors such as NoClassDefFoundError raised from
    // inside the reader.
    private fun <T> safely(block: () -> T?): T? = try {
        block()
    } catch (e: Exception) {
        null
    } catch (e: LinkageError) {
        null
    }
}

/**
 * The presence check runs on the values returned by normalized(). For example, a map with only
 * "videoUrl" set yields info if that value survives normalized(), while an empty map yields null.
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
    return if (hasMaterial) info else null
}
