package com.melteno.maxalgo_02.runtime

import com.melteno.googlead.common.userprofile.UserProfileSnapshot

/** 选择时刻的运行时状态快照。 */
internal data class MaxAlgo02SelectionSnapshot(
  val nowEpochMillis: Long,
  val userProfile: UserProfileSnapshot?,
  val cacheMaxEcpm: Double,
  val slotStates: Map<String, MaxAlgo02SlotRuntimeState>,
)
