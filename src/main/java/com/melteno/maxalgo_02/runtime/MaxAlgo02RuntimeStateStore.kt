/*
 * Keeps the mutable runtime state of every configured ad unit and decides how request outcomes and
 * cache writes change it. Each slot's state is an immutable value: every public method reads the
 * current value, builds a modified copy and puts it back into the map. The failure, success and
 * in-flight methods drive cooldown deadlines and fail counts, while addCachedAd and removeCachedAd
 * maintain each slot's cache. The same object lock guards every public method, so snapshot sees
 * all slots at one consistent moment.
 */
package com.melteno.maxalgo_02.runtime

import com.melteno.googlead.common.userprofile.UserProfileSnapshot
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.maxalgo_02.config.Algo02AdUnitConfig
import com.melteno.maxalgo_02.config.MaxAlgo02Config

/** 管理 Algo02 各广告位的 slot runtime state 与 cache 写入规则。 */
internal class MaxAlgo02RuntimeStateStore(
  private val config: MaxAlgo02Config,
) {
  companion object {
    private const val TAG: String = "MaxAlgo02State"
    private const val MILLIS_PER_SECOND: Long = 1_000L
  }

  /**
   * One empty state is created per configured ad unit, in config order. Entries are only ever
   * replaced after getSlotState succeeds, so any name outside the config always fails.
   */
  private val slotStates: MutableMap<String, MaxAlgo02SlotRuntimeState> =
    config.adUnits.associateByTo(linkedMapOf(), { adUnit -> adUnit.adUnitName }) { adUnit ->
      MaxAlgo02SlotRuntimeState(adUnit.adUnitName)
    }

  /**
   * This only sets the in-flight flag; markRequestFailed and markRequestSucceeded also reset it to
   * false.
   */
  @Synchronized
  fun markRequestStarted(adUnitName: String) {
    slotStates[adUnitName] = getSlotState(adUnitName).copy(isRequestInFlight = true)
    DGAdLog.d(
      TAG,
      "广告位开始请求：广告位=$adUnitName，状态=requesting"
    )
  }

  @Synchronized
  fun clearRequestInFlight(adUnitName: String) {
    slotStates[adUnitName] = getSlotState(adUnitName).copy(isRequestInFlight = false)
    DGAdLog.d(TAG, "广告位请求状态已清理：广告位=$adUnitName")
  }

  @Synchronized
  fun markRequestFailed(
    adUnitName: String,
    nowEpochMillis: Long = System.currentTimeMillis(),
  ) {
    val slotConfig: Algo02AdUnitConfig = findAdUnitConfig(adUnitName)
    val currentState: MaxAlgo02SlotRuntimeState = getSlotState(adUnitName)
    // With cdGroupSeconds [5, 30, 60], a first failure (0 to 1) takes index 0, so 5 s. A fifth
    // failure takes index min(4, 2) = 2, so 60 s. An empty list gives null, which also clears any
    // earlier cooldown deadline.
    val nextFailCount = currentState.failCount + 1
    // 失败次数超过配置档位时沿用最后一档冷却时间
    val cooldownSeconds =
      slotConfig.cdGroupSeconds
        .takeIf { it.isNotEmpty() }
        ?.get((nextFailCount - 1).coerceAtMost(slotConfig.cdGroupSeconds.lastIndex))
    val newState =
      currentState.copy(
        failCount = nextFailCount,
        cooldownUntilEpochMillis = cooldownSeconds?.let { nowEpochMillis + (it * MILLIS_PER_SECOND) },
        isRequestInFlight = false,
      )
    slotStates[adUnitName] = newState
    val cooldownText = cooldownSeconds?.let { "进入冷却 $it 秒" } ?: "未配置冷却时间"
    DGAdLog.d(
      TAG,
      "广告位请求失败：广告位=$adUnitName，失败次数=${newState.failCount}，$cooldownText"
    )
  }

  @Synchronized
  fun markRequestSucceeded(adUnitName: String) {
    // This throws IllegalArgumentException for an unknown name before any state changes.
    val slotConfig: Algo02AdUnitConfig = findAdUnitConfig(adUnitName)
    // The count is read before the replacement so the log can show both the old and the recovered
    // count.
    val beforeFailCount = getSlotState(adUnitName).failCount
    slotStates[adUnitName] =
      getSlotState(adUnitName).let { currentState ->
        currentState.copy(
          failCount =
            MaxAlgo02FailureCountRecoveryCalculator.calculate(
              currentState.failCount,
              slotConfig.failureStageSize,
            ),
          cooldownUntilEpochMillis = null,
          isRequestInFlight = false,
        )
      }
    val slotState: MaxAlgo02SlotRuntimeState = getSlotState(adUnitName)
    DGAdLog.d(
      TAG,
      "广告位请求成功：广告位=$adUnitName，失败次数从 $beforeFailCount 恢复为 ${slotState.failCount}，已清除冷却时间"
    )
  }

  @Synchronized
  fun setPolicyBlocked(
    adUnitName: String,
    blocked: Boolean,
  ) {
    // The flag is only stored here and exposed through snapshot.
    slotStates[adUnitName] = getSlotState(adUnitName).copy(isPolicyBlocked = blocked)
    DGAdLog.d(
      TAG,
      "广告位策略状态变更：广告位=$adUnitName，${if (blocked) "已屏蔽" else "已解除屏蔽"}"
    )
  }

  @Synchronized
  fun addCachedAd(
    adUnitName: String,
    cacheId: String,
    ecpm: Double,
  ) {
    // Blank IDs and negative, NaN or infinite eCPM values throw IllegalArgumentException before
    // any state is touched.
    require(cacheId.isNotBlank()) { "缓存 ID 不能为空" }
    require(ecpm.isFinite() && ecpm >= 0.0) { "缓存 eCPM 必须是非负有限数值" }
    val cachedAd =
      MaxAlgo02CachedAdState(
        cacheId = cacheId,
        ecpm = ecpm,
      )
    val currentState = getSlotState(adUnitName)
    val duplicate = currentState.cachedAds.any { it.cacheId == cacheId }
    // 每个广告位最多保留一条缓存
    val nextState =
      when {
        // Re-adding the same ID is a silent no-op, while a different ID on an occupied slot is
        // dropped with a warning.
        duplicate -> {
          currentState
        }
        currentState.cachedAds.isNotEmpty() -> {
          DGAdLog.w(
            TAG,
            "广告位已有缓存，忽略额外缓存：广告位=$adUnitName，缓存ID=$cacheId"
          )
          currentState
        }
        else -> currentState.copy(cachedAds = listOf(cachedAd))
      }
    slotStates[adUnitName] = nextState
    val finalState = getSlotState(adUnitName)
    // The write is logged only when this call stored the ad. Because a slot holds at most one
    // entry, cacheCount is 1 and poolMaxEcpm equals ecpm.
    if (!duplicate && finalState.cachedAds.any { it.cacheId == cacheId }) {
      val cacheCount = finalState.cachedAds.size
      val poolMaxEcpm = finalState.cachedAds.maxOfOrNull { it.ecpm } ?: 0.0
      DGAdLog.d(
        TAG,
        "广告缓存已写入：广告位=$adUnitName，缓存ID=$cacheId，eCPM=$ecpm，当前缓存数=$cacheCount，缓存池最高 eCPM=$poolMaxEcpm"
      )
    }
  }

  @Synchronized
  fun removeCachedAd(
    adUnitName: String,
    cacheId: String,
  ): Boolean {
    require(cacheId.isNotBlank()) { "缓存 ID 不能为空" }
    val slotState = getSlotState(adUnitName)
    val cacheIndex = slotState.cachedAds.indexOfFirst { it.cacheId == cacheId }
    // An unknown cache ID returns false without logging, so callers can tell a removal from an
    // absent entry.
    if (cacheIndex < 0) {
      return false
    }
    val removedCache = slotState.cachedAds[cacheIndex]
    val updatedCachedAds = slotState.cachedAds.toMutableList().also { mutableCachedAds ->
      mutableCachedAds.removeAt(cacheIndex)
    }
    slotStates[adUnitName] =
      slotState.copy(
        cachedAds = updatedCachedAds
      )
    DGAdLog.d(
      TAG,
      "广告缓存已移除：广告位=$adUnitName，缓存ID=$cacheId，eCPM=${removedCache.ecpm}，剩余缓存数=${updatedCachedAds.size}"
    )
    return true
  }

  /**
   * nowEpochMillis and userProfile are passed through unchanged.
   */
  @Synchronized
  fun snapshot(
    nowEpochMillis: Long = System.currentTimeMillis(),
    userProfile: UserProfileSnapshot? = null,
  ): MaxAlgo02SelectionSnapshot =
    MaxAlgo02SelectionSnapshot(
      nowEpochMillis = nowEpochMillis,
      userProfile = userProfile,
      cacheMaxEcpm = collectCacheMaxEcpm(),
      slotStates = collectSlotStates(),
    )

  private fun collectSlotStates(): Map<String, MaxAlgo02SlotRuntimeState> =
    config.adUnits.associateByTo(linkedMapOf(), { adUnit -> adUnit.adUnitName }) { adUnit ->
      val state = getSlotState(adUnit.adUnitName)
      // toList gives each snapshot its own list instance.
      state.copy(cachedAds = state.cachedAds.toList())
    }

  /**
   * This builds a second copy of the slot states and takes the highest eCPM across all slots. For
   * example, caches at 1.2 and 3.4 give 3.4; with every slot empty it gives 0.0.
   */
  private fun collectCacheMaxEcpm(): Double =
    collectSlotStates().values.asSequence().flatMap { slotState -> slotState.cachedAds.asSequence() }
      .maxOfOrNull { cachedAd -> cachedAd.ecpm } ?: 0.0

  /**
   * This throws IllegalArgumentException for names missing from the config.
   */
  private fun getSlotState(adUnitName: String): MaxAlgo02SlotRuntimeState =
    requireNotNull(slotStates[adUnitName]) { "未知广告位: $adUnitName" }

  private fun findAdUnitConfig(adUnitName: String): Algo02AdUnitConfig =
    requireNotNull(config.adUnits.firstOrNull { it.adUnitName == adUnitName }) {
      "未知广告位: $adUnitName"
    }
}
