/*
 * Tracks ad request outcomes for each ad type and normalized ad unit name, keeping in-memory
 * counts, durations and queue statuses under a "TYPE|name" key. Each failure is also written to a
 * JSON list in SharedPreferences so it outlives the session. onRequestStart stamps a start time,
 * and the next onRequestSuccess or onRequestFail uses it up to get a duration; updateSlotStates
 * and snapshotQueueInfo keep the queue-status map current. Stored failures shrink as
 * onCacheEventFinalized subtracts what a cache event already reported, and
 * reportStartupPendingFailures sends what is left and deletes whatever was sent. The in-memory
 * maps are read and written only inside synchronized(this), and nothing is stored until initialize
 * receives a non-null context.
 */
package com.melteno.googlead.event.algo02

import android.content.Context
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.googlead.event.requestcache.DGAdRequestCacheReporter
import org.json.JSONArray
import org.json.JSONObject

internal object DGAdAlgo02RequestCacheTracker {
    private const val TAG = "Algo02RequestCache"
    private const val PREFS_NAME = "dg_ad_algo02_request_cache"
    private const val KEY_PENDING_FAILURES = "pending_failures"

    /**
     * In-memory counters for one key: failures add up their durations, while successDuration keeps
     * only the latest success, e.g. successes taking 300 ms then 120 ms leave successCount 2 and
     * successDuration 120.
     */
    private data class RequestStats(
        val adType: DGAdType,
        val adUnitName: String,
        var failCount: Int = 0,
        var failTotalDuration: Long = 0L,
        var successCount: Int = 0,
        var successDuration: Long = 0L
    )

    /**
     * Cross-session failure totals as stored in SharedPreferences; entries whose failCount is zero
     * or less are neither read back nor written.
     */
    private data class PendingFailure(
        val adType: DGAdType,
        val adUnitName: String,
        var failCount: Int = 0,
        var failTotalDuration: Long = 0L
    )

    /**
     * Maps a raw state string to the queue status codes used throughout this object: 1 for ready
     * or saturated, 2 for requesting, 0 for shielded or policy blocked, and 3 for any other
     * string, including the empty one.
     */
    private fun queueStatusForState(rawState: String): Int = when (rawState) {
        "READY" -> 1
        "SATURATED" -> 1
        "REQUESTING" -> 2
        "SHIELDED", "POLICY_BLOCKED" -> 0
        else -> 3
    }

    /**
     * Insertion-ordered, so snapshots list ad units in the order they were first seen.
     */
    private val statsByKey = LinkedHashMap<String, RequestStats>()
    /**
     * Holds only requests still in flight, because durationLocked removes the entry when the
     * request ends.
     */
    private val requestStartTimes = LinkedHashMap<String, Long>()
    private val queueStatusByKey = LinkedHashMap<String, Int>()
    /**
     * Receives each finalized event's reported failures; only the list it returns is subtracted
     * from storage.
     */
    private val finalizedFailureCursor = DGAdAlgo02FailureReportCursor()

    private var appContext: Context? = null

    /**
     * With a null context no storage is bound, so pending-failure reads return empty and writes
     * are dropped. Persisted cross-session failures stay for reportStartupPendingFailures.
     */
    fun initialize(context: Context?) {
        // A null context leaves any context bound by an earlier call in place.
        if (context == null) return
        appContext = context.applicationContext
    }

    fun onRequestStart(adType: DGAdType, rawAdUnitName: String) {
        val adUnitName = DGAdAlgo02AdUnitNameNormalizer.normalize(rawAdUnitName)
        val key = keyOf(adType, adUnitName)
        synchronized(this) {
            // A second start before the request ends overwrites the earlier timestamp, so the
            // duration is measured from the latest start.
            requestStartTimes[key] = System.currentTimeMillis()
            // Creates the stats entry up front so snapshotRequestInfo already lists the unit, with
            // zero counts, while it is requesting.
            statsLocked(adType, adUnitName)
            queueStatusByKey[key] = 2
        }
    }

    fun onRequestSuccess(adType: DGAdType, rawAdUnitName: String) {
        val adUnitName = DGAdAlgo02AdUnitNameNormalizer.normalize(rawAdUnitName)
        val key = keyOf(adType, adUnitName)
        synchronized(this) {
            // Zero when no start time is recorded for this key, e.g. a second success reported
            // after a single start.
            val duration = durationLocked(key)
            statsLocked(adType, adUnitName).apply {
                successCount += 1
                successDuration = duration
            }
            queueStatusByKey[key] = 1
        }
    }

    fun onRequestFail(adType: DGAdType, rawAdUnitName: String) {
        val adUnitName = DGAdAlgo02AdUnitNameNormalizer.normalize(rawAdUnitName)
        val key = keyOf(adType, adUnitName)
        synchronized(this) {
            val duration = durationLocked(key)
            statsLocked(adType, adUnitName).apply {
                failCount += 1
                failTotalDuration += duration
            }
            // Reads, updates and rewrites the whole stored list on every failure, so the failure
            // stays stored until a finalized event or a startup report removes it.
            recordPendingFailureLocked(adType, adUnitName, duration)
            queueStatusByKey[key] = 3
        }
    }

    /**
     * 接收 SDK 内各 Broker 回传的位次状态变化，同步更新 snapshotQueueInfo 数据源。
     */
    fun updateSlotStates(adType: DGAdType, slotStates: List<Pair<String, String>>) {
        synchronized(this) {
            for ((rawId, rawStatus) in slotStates) {
                val adUnitName = DGAdAlgo02AdUnitNameNormalizer.normalize(rawId)
                // Blank ids are skipped so they never create a bare "TYPE|" key.
                if (adUnitName.isBlank()) continue
                queueStatusByKey[keyOf(adType, adUnitName)] = queueStatusForState(rawStatus)
            }
        }
    }

    /**
     * Counters are never reset here, so each call returns totals gathered since the process
     * started.
     */
    fun snapshotRequestInfo(adType: DGAdType): List<Map<String, Any?>> = synchronized(this) {
        statsByKey.values
            .filter { it.adType == adType }
            .map { stat ->
                mapOf(
                    "ad_unit_name" to stat.adUnitName,
                    "ad_request_fail_count" to stat.failCount,
                    "ad_request_fail_total_duration" to stat.failTotalDuration,
                    "ad_request_success_count" to stat.successCount,
                    "ad_request_success_duration" to stat.successDuration
                )
            }
    }

    fun snapshotQueueInfo(
        adType: DGAdType,
        readyAdUnitNames: Collection<String>
    ): List<Map<String, Any>> = synchronized(this) {
        val readySet = readyAdUnitNames
            .map { DGAdAlgo02AdUnitNameNormalizer.normalize(it) }
            .filter { it.isNotBlank() }
            .toSet()
        val snapshot = LinkedHashMap<String, Int>()
        // 收集待删除的 READY key，避免遍历时直接修改 MutableMap 引发 CME。
        val staleReadyKeys = ArrayList<String>()

        // Example: stored A=1 and B=2 with a ready set of {C} gives a snapshot of A=3, B=2, C=1,
        // and A is also saved as 3.
        queueStatusByKey.entries
            .filter { it.key.startsWith("${adType.name}|") }
            .forEach {
                val adUnitName = it.key.substringAfter('|')
                if (it.value == 1 && adUnitName !in readySet) {
                    // 记录为 READY 但已不在就绪集合中的位次，视为失效(3)
                    staleReadyKeys.add(it.key)
                    snapshot[adUnitName] = 3
                } else {
                    // 其余状态保持已记录的值
                    snapshot[adUnitName] = it.value
                }
            }
        for (staleKey in staleReadyKeys) {
            queueStatusByKey[staleKey] = 3
        }
        // Ready units are set to 1 even if they were never tracked; units new to the map are
        // appended after the recorded ones.
        for (readyAdUnitName in readySet) {
            // 就绪集合中的位次一律标记为 READY(1)
            snapshot[readyAdUnitName] = 1
            queueStatusByKey[keyOf(adType, readyAdUnitName)] = 1
        }
        snapshot.map { (adUnitName, queueStatus) ->
            mapOf(
                "ad_unit_name" to adUnitName,
                "ad_queue_status" to queueStatus
            )
        }
    }

    /**
     * Null becomes the empty string, which maps to status 3.
     */
    fun queueStatusFor(rawState: String?): Int = queueStatusForState(rawState.orEmpty())

    fun onCacheEventFinalized(adType: DGAdType, reportedFailures: List<DGAdAlgo02ReportedFailure>) {
        synchronized(this) {
            val effectiveFailures = finalizedFailureCursor.advance(adType, reportedFailures)
            // An empty result means there is nothing new to subtract, so storage is neither read
            // nor written.
            if (effectiveFailures.isEmpty()) {
                return
            }
            val pendingFailures = readPendingFailuresLocked()
            var changed = false
            effectiveFailures.forEach { reportedFailure ->
                val key = keyOf(adType, reportedFailure.adUnitName)
                // Reported failures with no stored entry are ignored; the reported unit name is
                // used as given, without normalizing.
                val existing = pendingFailures[key] ?: return@forEach
                // Example: stored 5 failures over 1000 ms minus reported 3 over 700 ms leaves 2
                // failures over 300 ms; reporting 5 or more removes the entry.
                val remainingFailCount = existing.failCount - reportedFailure.failCount
                if (remainingFailCount <= 0) {
                    pendingFailures.remove(key)
                } else {
                    existing.failCount = remainingFailCount
                    existing.failTotalDuration = (existing.failTotalDuration - reportedFailure.failTotalDuration)
                        .coerceAtLeast(0L)
                }
                changed = true
            }
            if (changed) {
                persistPendingFailuresLocked(pendingFailures)
            }
        }
    }

    /**
     * 返回启动期遗留失败统计是否已全部按 ad_type 上报并清除。
     * 没有需要上报时返回 false；仍有有效统计但上报失败时返回 false。
     */
    fun reportStartupPendingFailures(): Boolean {
        // Storage is read under the lock, but the reporting below runs outside it, so other calls
        // are not blocked meanwhile.
        val failuresByAdType = synchronized(this) {
            readPendingFailuresLocked().values.groupBy { it.adType }
        }
        if (failuresByAdType.isEmpty()) {
            return false
        }
        val reported = mutableListOf<PendingFailure>()
        failuresByAdType.forEach { (reportAdType, failures) ->
            val payload = mapOf(
                "ad_type" to reportAdType.name,
                "ad_request_info" to failures.map {
                    mapOf(
                        "ad_unit_name" to it.adUnitName,
                        "ad_request_fail_count" to it.failCount,
                        "ad_request_fail_total_duration" to it.failTotalDuration
                    )
                }
            )
            // A group is left in storage when reportDirect returns false, so a later call tries it
            // again.
            if (DGAdRequestCacheReporter.reportDirect(payload)) {
                reported += failures
            }
        }
        if (reported.isNotEmpty()) {
            synchronized(this) {
                // Storage is read again rather than reusing the earlier map, so failures recorded
                // for other keys during reporting are kept.
                val pendingFailures = readPendingFailuresLocked()
                reported.forEach { failure ->
                    pendingFailures.remove(keyOf(failure.adType, failure.adUnitName))
                }
                persistPendingFailuresLocked(pendingFailures)
            }
        }
        // True only when every group was reported, e.g. two types with 3 and 1 entries where only
        // the first succeeds compares 3 with 4 and returns false.
        return reported.size == failuresByAdType.values.sumOf { it.size }
    }

    private fun statsLocked(adType: DGAdType, adUnitName: String): RequestStats {
        val key = keyOf(adType, adUnitName)
        return statsByKey[key] ?: RequestStats(adType, adUnitName).also { statsByKey[key] = it }
    }

    private fun durationLocked(key: String): Long {
        // Removing the start time means each start yields a duration only once.
        val start = requestStartTimes.remove(key) ?: return 0L
        // Clamped so that a clock set backwards never produces a negative duration.
        return (System.currentTimeMillis() - start).coerceAtLeast(0L)
    }

    private fun recordPendingFailureLocked(
        adType: DGAdType,
        adUnitName: String,
        failTotalDuration: Long
    ) {
        val failures = readPendingFailuresLocked()
        val key = keyOf(adType, adUnitName)
        val stat = failures[key] ?: PendingFailure(adType, adUnitName).also {
            failures[key] = it
        }
        stat.failCount += 1
        // Negative durations are clamped so they cannot lower the stored total.
        stat.failTotalDuration += failTotalDuration.coerceAtLeast(0L)
        persistPendingFailuresLocked(failures)
    }

    private fun readPendingFailuresLocked(): LinkedHashMap<String, PendingFailure> {
        // Without a bound context there is no storage, so an empty map is returned.
        val context = appContext ?: return LinkedHashMap()
        val raw = context
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            ?.getString(KEY_PENDING_FAILURES, null)
            ?: return LinkedHashMap()
        // Any parse error discards the whole stored list for this read and is logged; the bad
        // string stays in storage until the next persist overwrites it.
        return runCatching {
            val result = LinkedHashMap<String, PendingFailure>()
            val array = JSONArray(raw)
            for (index in 0 until array.length()) {
                val item = array.optJSONObject(index) ?: continue
                // Entries with an unknown ad_type, a blank name or a non-positive count are
                // skipped, and a repeated key keeps the last entry.
                val adType = DGAdType.values().firstOrNull { it.name == item.optString("ad_type") } ?: continue
                val adUnitName = item.optString("ad_unit_name")
                val failCount = item.optInt("fail_count", 0)
                if (adUnitName.isBlank() || failCount <= 0) {
                    continue
                }
                val key = keyOf(adType, adUnitName)
                result[key] = PendingFailure(
                    adType = adType,
                    adUnitName = adUnitName,
                    failCount = failCount,
                    failTotalDuration = item.optLong("fail_total_duration", 0L).coerceAtLeast(0L)
                )
            }
            result
        }.getOrElse {
            DGAdLog.e(TAG, "读取跨会话失败统计失败: ${it.message.orEmpty()}")
            LinkedHashMap()
        }
    }

    private fun persistPendingFailuresLocked(failures: Map<String, PendingFailure>) {
        val context = appContext ?: return
        val array = JSONArray()
        failures.values
            .filter { it.failCount > 0 }
            .forEach { item ->
                array.put(
                    JSONObject()
                        .put("ad_type", item.adType.name)
                        .put("ad_unit_name", item.adUnitName)
                        .put("fail_count", item.failCount)
                        .put("fail_total_duration", item.failTotalDuration)
                )
            }
        // The first apply is Kotlin's scope function that sets up the editor; the trailing apply()
        // is the editor's asynchronous write.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().apply {
            // An empty list removes the key instead of storing "[]", so later reads find no stored
            // value at all.
            if (array.length() == 0) {
                remove(KEY_PENDING_FAILURES)
            } else {
                putString(KEY_PENDING_FAILURES, array.toString())
            }
        }.apply()
    }

    /**
     * The "|" separator lets snapshotQueueInfo filter by ad type prefix and recover the unit name
     * with substringAfter.
     */
    private fun keyOf(adType: DGAdType, adUnitName: String): String {
        return "${adType.name}|$adUnitName"
    }

}
