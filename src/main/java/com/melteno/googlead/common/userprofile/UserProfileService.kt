/*
 * Keeps one running eCPM profile (mean, log-mean, log-variance and fill count) for each of the
 * interstitial and rewarded-video ad types, and updates it on each accepted ad fill. recordFill
 * checks the type, the eCPM and a per-type transaction ID, then either seeds the profile from the
 * first fill or blends the fill in through the native bridge. Reads and updates first restore that
 * type's persisted state once, or fall back to a cold-start profile built from config. Every
 * shared map and set is read and changed only under one lock, and each successful update is
 * written back to the repository.
 */
package com.melteno.googlead.common.userprofile

import android.content.Context

import com.melteno.googlead.common.model.DGAdInfo
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.nativecore.userprofile.UserProfile
import com.melteno.nativecore.userprofile.UserProfileCalculationResult
import com.melteno.nativecore.userprofile.UserProfileNativeBridge

import kotlin.math.ln

import org.json.JSONObject

internal object UserProfileService : UserProfileProvider {
    private const val TAG = "UserProfileService"
    /**
     * Upper bound on remembered transaction keys; past it the oldest key is dropped.
     */
    private const val MAX_RECORDED_TRANSACTION_COUNT = 1024

    private val lock = Any()
    private val snapshots = linkedMapOf<DGAdType, UserProfileSnapshot>()
    /**
     * Set only after a successful fill or restore, so a missing entry means zero fills.
     */
    private val historyFillCounts = linkedMapOf<DGAdType, Long>()
    /**
     * Types whose persisted state has already been read; each type is read at most once per
     * process.
     */
    private val restoredAdTypes = linkedSetOf<DGAdType>()
    private val completedEmptyRunAdTypes = linkedSetOf<DGAdType>()
    /**
     * Insertion-ordered so eviction in recordFill removes the oldest key first.
     */
    private val recordedFillTransactionIds = linkedSetOf<String>()
    private var repository: UserProfileRepository? = null
    private var configs: Map<DGAdType, UserProfileConfig> = emptyMap()

    fun configure(globalConfig: JSONObject) {
        val parseResult = UserProfileConfigParser().parse(globalConfig)
        synchronized(lock) {
            configs = parseResult.configs
            // Drops only cold-start snapshots so they are rebuilt from the new config's
            // earlyStageStrategy; profiles learned from fills survive a reconfigure.
            snapshots.entries.removeAll {
                historyFillCountLocked(it.key) == 0L
            }
        }
        parseResult.errors.forEach { message ->
            DGAdLog.w(TAG, "用户画像配置已降级，非法字段使用默认值：$message")
        }
        DGAdLog.d(TAG, "用户画像全局配置已应用：广告类型=${parseResult.configs.keys.map { it.name }}，告警数=${parseResult.errors.size}")
    }

    fun initialize(context: Context) {
        synchronized(lock) {
            // Keeps the first repository, so repeated calls do not replace it; restores are lazy
            // and happen on the next access of each type.
            repository = repository
                ?: SharedPreferencesUserProfileRepository(context)
            DGAdLog.d(
                tag = TAG,
                message = "用户画像服务初始化完成：等待各广告类型的首次有效填充"
            )
        }
    }

    /**
     * Once a type is marked here, a fill arriving at zero history is blended by algorithm 1
     * instead of replacing the profile with that fill's eCPM.
     */
    fun completeEmptyRun(adType: DGAdType) {
        if (!adType.isSupportedProfileAdType()) {
            return
        }
        synchronized(lock) {
            if (completedEmptyRunAdTypes.add(adType)) {
                DGAdLog.i(
                    tag = TAG,
                    message = "用户画像空跑已结束：广告类型=${adType.name}"
                )
            }
        }
    }

    internal fun resetForTest() {
        synchronized(lock) {
            snapshots.clear()
            historyFillCounts.clear()
            restoredAdTypes.clear()
            completedEmptyRunAdTypes.clear()
            recordedFillTransactionIds.clear()
            configs = emptyMap()
            repository = null
        }
    }

    fun recordFill(adInfo: DGAdInfo) {
        val adType = adInfo.adType ?: return
        if (!adType.isSupportedProfileAdType()) {
            return
        }
        val ecpm = adInfo.ecpm
        if (ecpm == null || !ecpm.isSupportedEcpm()) {
            DGAdLog.w(TAG, "填充画像更新已跳过：广告类型=${adType.name}，原因=eCPM 不在 [1.0E-9, 1.0E150] 内，值=$ecpm")
            return
        }

        synchronized(lock) {
            // Blank or missing IDs give a null key, so such fills are never deduplicated; keys are
            // prefixed by type, so one ID may count once per type.
            val transactionId = adInfo.transactionId?.trim().orEmpty()
            val transactionKey = transactionId
                .takeIf(String::isNotEmpty)
                ?.let { "${adType.name}:$it" }
            if (transactionKey != null && transactionKey in recordedFillTransactionIds) {
                DGAdLog.d(
                    tag = TAG,
                    message = "填充画像更新已跳过：广告类型=${adType.name}，原因=重复缓存，ID=$transactionId"
                )
                return
            }
            // Null only when the cold-start profile cannot be built; the fill is then dropped.
            val current = snapshotForUpdateLocked(adType) ?: return
            // Empty-run seeding: the first fill before completeEmptyRun sets the profile directly
            // to that eCPM with the default log variance instead of averaging.
            val requestEmptyRun = current.historyFillCount == 0L &&
                adType !in completedEmptyRunAdTypes
            val config = configFor(adType)
            val earlyStageAlpha = if (requestEmptyRun) {
                null
            } else {
                algorithm1UpdateAlpha(ecpm, current.profile.mean, current.historyFillCount, config)
            }
            val result = if (requestEmptyRun) {
                UserProfileNativeBridge.restoreResult(
                    mean = ecpm,
                    logMean = ln(ecpm),
                    logVariance = UserProfileNativeBridge.DEFAULT_INITIAL_LOG_VARIANCE
                )
            } else {
                // Only the mean uses the direction-dependent early alpha; the log statistics
                // always use alpha1.
                UserProfileNativeBridge.updateResult(
                    cachedEcpm = ecpm,
                    previousMean = current.profile.mean,
                    previousLogMean = current.profile.logMean,
                    previousLogVariance = current.profile.logVariance,
                    meanAlpha = requireNotNull(earlyStageAlpha),
                    logAlpha = config.alpha1
                )
            }

            when (result) {
                is UserProfileCalculationResult.Success -> {
                    val nextHistoryFillCount = current.nextHistoryFillCount()
                    val next = UserProfileSnapshot(
                        profile = result.value,
                        historyFillCount = nextHistoryFillCount
                    )
                    // Count, snapshot and persisted copy change together only on success; a
                    // Failure leaves all of them and the transaction set untouched, so the same ID
                    // can be retried.
                    historyFillCounts[adType] = nextHistoryFillCount
                    snapshots[adType] = next
                    persistLocked(adType, next)
                    DGAdLog.i(
                        tag = TAG,
                        message = "用户画像更新完成：广告类型=${adType.name}，模式=${if (requestEmptyRun) "空跑首条初始化" else "算法1"}，" +
                            "填充eCPM=$ecpm，alpha=${earlyStageAlpha ?: "不适用"}，历史次数=${next.historyFillCount}，" +
                            "均值=${next.profile.mean}，logMean=${next.profile.logMean}，logVar=${next.profile.logVariance}"
                    )
                    if (transactionKey != null) {
                        recordedFillTransactionIds += transactionKey
                        // The set grows by one per new key, so removing the single oldest entry
                        // keeps it at 1024 keys.
                        if (recordedFillTransactionIds.size > MAX_RECORDED_TRANSACTION_COUNT) {
                            val iterator = recordedFillTransactionIds.iterator()
                            iterator.next()
                            iterator.remove()
                        }
                    }
                }

                is UserProfileCalculationResult.Failure -> {
                    DGAdLog.e(
                        tag = TAG,
                        message = "算法1更新用户画像失败：广告类型=${adType.name}，填充eCPM=$ecpm，错误码=${result.issue.code.name}，原因=${result.issue.detail}"
                    )
                }
            }
        }
    }

    /**
     * Has a side effect: may restore persisted state and cache a cold-start snapshot for the type.
     */
    override fun getSnapshot(adType: DGAdType): UserProfileSnapshot? {
        if (!adType.isSupportedProfileAdType()) {
            return null
        }
        return synchronized(lock) {
            snapshotForUpdateLocked(adType)
        }
    }

    private fun configFor(adType: DGAdType): UserProfileConfig {
        return configs[adType] ?: UserProfileConfig()
    }

    private fun historyFillCountLocked(adType: DGAdType): Long {
        return historyFillCounts[adType] ?: 0L
    }

    private fun snapshotForUpdateLocked(adType: DGAdType): UserProfileSnapshot? {
        if (!adType.isSupportedProfileAdType()) {
            return null
        }
        restorePersistedStateIfNeededLocked(adType)
        // A cached snapshot wins; otherwise a count-zero profile is built and cached.
        return snapshots[adType] ?: initialSnapshotLocked(adType)
    }

    /**
     * The cold-start mean comes from config with no log-mean, and the result is cached with a
     * history count of 0.
     */
    private fun initialSnapshotLocked(adType: DGAdType): UserProfileSnapshot? {
        val config = configFor(adType)
        return when (
            val result = UserProfileNativeBridge.restoreResult(
                mean = config.earlyStageStrategy,
                logMean = null,
                logVariance = UserProfileNativeBridge.DEFAULT_INITIAL_LOG_VARIANCE
            )
        ) {
            is UserProfileCalculationResult.Success -> UserProfileSnapshot(
                profile = result.value,
                historyFillCount = 0L
            ).also { snapshots[adType] = it }

            is UserProfileCalculationResult.Failure -> {
                DGAdLog.e(TAG, "无法初始化用户画像：广告类型=${adType.name}，原因=${result.issue.detail}")
                null
            }
        }
    }

    private fun restorePersistedStateIfNeededLocked(adType: DGAdType) {
        // With no repository the type is not marked, so a restore is still attempted after
        // initialize supplies one.
        if (adType in restoredAdTypes || repository == null) {
            return
        }
        // Marked before reading, so a missing or invalid persisted profile is not read again.
        restoredAdTypes += adType
        val persisted = repository?.read(adType) ?: return
        // A non-positive count is treated as no data, and in-memory entries are cleared so the
        // cold-start path builds the profile.
        if (persisted.historyFillCount <= 0L) {
            historyFillCounts.remove(adType)
            snapshots.remove(adType)
            DGAdLog.i(
                tag = TAG,
                message = "持久化用户画像没有有效数据，将使用默认冷启动画像：广告类型=${adType.name}"
            )
            return
        }
        when (
            val result = UserProfileNativeBridge.restoreResult(
                mean = persisted.mean,
                logMean = persisted.logMean,
                logVariance = persisted.logVariance
            )
        ) {
            is UserProfileCalculationResult.Success -> {
                historyFillCounts[adType] = persisted.historyFillCount
                snapshots[adType] = UserProfileSnapshot(
                    profile = result.value,
                    historyFillCount = persisted.historyFillCount
                )
            }

            is UserProfileCalculationResult.Failure -> {
                historyFillCounts.remove(adType)
                snapshots.remove(adType)
                DGAdLog.e(
                    tag = TAG,
                    message = "持久化用户画像无效，将使用默认冷启动画像：广告类型=${adType.name}，原因=${result.issue.detail}"
                )
            }
        }
    }

    /**
     * Chooses the mean's blending weight. With earlyStageHistoryCountThreshold 3 the cutoff is 2:
     * at history 0 or 1 a fill above the mean uses higherEcpmUpdateAlpha and one at or below it
     * uses lowerEcpmUpdateAlpha, and from history 2 on alpha1 is used. A threshold of 0 or 1 gives
     * cutoff 0, so alpha1 is always used.
     */
    internal fun algorithm1UpdateAlpha(
        cachedEcpm: Double,
        previousMean: Double,
        historyFillCount: Long,
        config: UserProfileConfig
    ): Double {
        val earlyHistoryThreshold =
            (config.earlyStageHistoryCountThreshold - 1).coerceAtLeast(0)
        if (historyFillCount >= earlyHistoryThreshold) {
            return config.alpha1
        }
        return if (cachedEcpm > previousMean) {
            config.higherEcpmUpdateAlpha
        } else {
            config.lowerEcpmUpdateAlpha
        }
    }

    /**
     * Saturates at Long.MAX_VALUE instead of wrapping to a negative count.
     */
    private fun UserProfileSnapshot.nextHistoryFillCount(): Long {
        val current = historyFillCount
        return if (current == Long.MAX_VALUE) Long.MAX_VALUE else current + 1L
    }

    /**
     * Does nothing before initialize, so updates made then stay in memory only.
     */
    private fun persistLocked(adType: DGAdType, snapshot: UserProfileSnapshot) {
        repository?.write(
            adType,
            PersistedUserProfile(
                mean = snapshot.profile.mean,
                logMean = snapshot.profile.logMean,
                logVariance = snapshot.profile.logVariance,
                historyFillCount = snapshot.historyFillCount
            )
        )
    }

    /**
     * NaN and infinities fail isFinite; both bounds are inclusive.
     */
    private fun Double.isSupportedEcpm(): Boolean =
        isFinite() && this >= UserProfileNativeBridge.DEFAULT_EPSILON &&
            this <= UserProfileNativeBridge.MAX_SUPPORTED_MEAN

    /**
     * Only these two types get profiles; every public entry point returns early for any other
     * type.
     */
    private fun DGAdType.isSupportedProfileAdType(): Boolean =
        this == DGAdType.Interstitial || this == DGAdType.RewardedVideo
}
