package com.melteno.griffin.obf

import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdType

/** 调试工具加入的一条模拟广告。 */
data class MockAdRecord(val transactionId: String, val grade: DGAdGrade, val type: DGAdType)
