package com.melteno.maxalgo_02.config

import com.melteno.googlead.common.model.DGAdGrade
import com.melteno.googlead.common.model.DGAdType
import com.melteno.googlead.common.utils.DGAdLog
import com.melteno.maxalgo_02.obf.AdUnitPriceComparator
import com.melteno.maxalgo_02.obf.Algo02ConfigLogFormatter
import com.melteno.maxalgo_02.obf.ComparatorAdapter
import org.json.JSONArray
import org.json.JSONObject
import kotlin.math.roundToLong

/**
 * Holds no state between calls. Each parse builds its own error list and passes it down to the
 * helpers, so one instance can serve any number of ad types.
 */
internal class MaxAlgo02ConfigParser {

    /**
     * Builds the config in a fixed order: ad units, then request probability, slot weight, failure
     * adjustment and routing timing. The failure adjustment step needs the parsed ad units for its
     * matrix. A parse never throws for bad values. Faults are either gathered into
     * validationErrors or replaced with defaults, so callers must inspect the result rather than
     * catch exceptions.
     */
    fun parseAdTypeConfig(
        adType: DGAdType,
        algorithmConfig: JSONObject,
    ): MaxAlgo02Config {
        DGAdLog.d(
            TAG,
            "开始解析 algo_02_density 配置：广告类型=${adType.name}，配置字段数=${algorithmConfig.length()}",
        )
        val errors = mutableListOf<String>()
        // An unsupported type is recorded but parsing still continues, so every other fault in the
        // same config is reported alongside it.
        if (adType != DGAdType.RewardedVideo && adType != DGAdType.Interstitial) {
            errors.add("不支持的广告类型: ${adType.name}")
        }

        val adUnits = parseAdUnits(
            algorithmConfig = algorithmConfig,
            errors = errors,
        )

        // A missing group and an explicit JSON null both yield null here without any warning. A
        // value of the wrong type yields null with a warning. Either way, the whole group falls
        // back to its defaults.
        val requestProbabilityConfig = algorithmConfig.readJsonObject(
            key = "request_probability",
        )
        val requestProbabilityDefault = Algo02RequestProbabilityConfig()
        val requestProbability = if (requestProbabilityConfig == null) {
            requestProbabilityDefault
        } else {
            // Each field falls back on its own, so a group with one bad key keeps the other
            // configured keys.
            Algo02RequestProbabilityConfig(
                lambda1 = requestProbabilityConfig.readPositiveDouble(
                    key = "lambda_1",
                    defaultValue = requestProbabilityDefault.lambda1,
                    context = "request_probability",
                ),
                beta1 = requestProbabilityConfig.readPositiveDouble(
                    key = "beta_1",
                    defaultValue = requestProbabilityDefault.beta1,
                    context = "request_probability",
                ),
            )
        }

        val slotWeightConfig = algorithmConfig.readJsonObject(
            key = "slot_weight",
        )
        val slotWeightDefault = Algo02SlotWeightConfig()
        val slotWeight = if (slotWeightConfig == null) {
            slotWeightDefault
        } else {
            Algo02SlotWeightConfig(
                omega = slotWeightConfig.readProbability(
                    key = "omega",
                    defaultValue = slotWeightDefault.omega,
                    context = "slot_weight",
                ),
                alpha2 = slotWeightConfig.readNonNegativeDouble(
                    key = "alpha_2",
                    defaultValue = slotWeightDefault.alpha2,
                ),
                lambda2 = slotWeightConfig.readNonNegativeDouble(
                    key = "lambda_2",
                    defaultValue = slotWeightDefault.lambda2,
                ),
                beta2 = slotWeightConfig.readPositiveDouble(
                    key = "beta_2",
                    defaultValue = slotWeightDefault.beta2,
                    context = "slot_weight",
                ),
            )
        }

        // Unlike the other groups, a missing failure_adjustment counts as a hard error, not a
        // default. It may be an object or a string that holds a JSON object.
        val rawAdjustment = algorithmConfig.getValueOrNull("failure_adjustment")
        val adjustmentObject = when (rawAdjustment) {
            is JSONObject -> rawAdjustment
            is String -> parseJsonObject(rawAdjustment)
            else -> null
        }
        val failureAdjustmentDefault = Algo02FailureAdjustmentConfig()
        val failureAdjustment = if (adjustmentObject == null) {
            errors.add("failure_adjustment 必须是对象")
            // The fallback matrix is all zeros, sized to the parsed ad units, so later code still
            // gets an N by N matrix in ad unit order.
            Algo02FailureAdjustmentConfig(
                transitionMatrix = createEmptyTransitionMatrix(adUnits),
            )
        } else {
            Algo02FailureAdjustmentConfig(
                minProbe = adjustmentObject.readProbability(
                    key = "min_probe",
                    defaultValue = failureAdjustmentDefault.minProbe,
                    context = "failure_adjustment",
                ),
                transitionMatrix = parseTransitionMatrix(
                    value = adjustmentObject.optJSONObject("transition_matrix"),
                    adUnits = adUnits,
                    errors = errors,
                ),
            )
        }

        // Routing timing is in whole seconds. retry_tick must be positive, while the trigger
        // delays may be zero.
        val timingConfig = algorithmConfig.readJsonObject(
            key = "routing_timing_seconds",
        )
        val timingDefault = Algo02RoutingTimingConfig()
        val routingTimingSeconds = if (timingConfig == null) {
            timingDefault
        } else {
            Algo02RoutingTimingConfig(
                retryTick = timingConfig.readPositiveInt(
                    key = "retry_tick",
                    defaultValue = timingDefault.retryTick,
                    context = "routing_timing_seconds",
                ),
                firstRequestDelay = timingConfig.readNonNegativeInt(
                    key = "first_request_delay",
                    defaultValue = timingDefault.firstRequestDelay,
                    context = "routing_timing_seconds",
                ),
                cacheConsumedTriggerDelay = timingConfig.readNonNegativeInt(
                    key = "cache_consumed_trigger_delay",
                    defaultValue = timingDefault.cacheConsumedTriggerDelay,
                    context = "routing_timing_seconds",
                ),
                networkCallbackTriggerDelay = timingConfig.readNonNegativeInt(
                    key = "network_callback_trigger_delay",
                    defaultValue = timingDefault.networkCallbackTriggerDelay,
                    context = "routing_timing_seconds",
                ),
                slotStateChangedTriggerDelay = timingConfig.readNonNegativeInt(
                    key = "slot_state_changed_trigger_delay",
                    defaultValue = timingDefault.slotStateChangedTriggerDelay,
                    context = "routing_timing_seconds",
                ),
            )
        }

        // errors.toList() takes a snapshot, so the config does not share the mutable list.
        val config = MaxAlgo02Config(
            adType = adType,
            adUnits = adUnits,
            requestProbability = requestProbability,
            slotWeight = slotWeight,
            failureAdjustment = failureAdjustment,
            routingTimingSeconds = routingTimingSeconds,
            validationErrors = errors.toList(),
        )

        // Every error is logged at error level, whether or not the config turns out valid. The
        // detailed parameter lines are logged only when the config is valid.
        errors.forEach { error ->
            DGAdLog.e(TAG, "严重问题:$error")
        }
        val logMessage = "algo_02_density 配置解析完成：" +
            "广告类型=${adType.name}，" +
            "配置有效=${config.isValid}，" +
            "广告位数量=${adUnits.size}，" +
            "广告位顺序=${adUnits.map { it.adUnitName }}，" +
            "错误数=${errors.size}"
        if (config.isValid) {
            DGAdLog.d(TAG, logMessage)
            Algo02ConfigLogFormatter.buildDetailLines(config).forEach { message ->
                DGAdLog.i(TAG, message)
            }
        }
        return config
    }

    /**
     * Does not depend on parseAdTypeConfig and records no errors. It only needs a non-blank string
     * ad_unit_id per entry, ignoring name and floor. IDs are trimmed, and the first occurrence
     * wins. For example, [" a ", "a", "", "b"] yields [a, b] with two skipped.
     */
    fun collectMaxUnitIds(algorithmConfig: JSONObject): List<String> {
        val adUnits = algorithmConfig.parseAdUnitsArray()
        if (adUnits == null) {
            DGAdLog.w(TAG, "MAX 广告位ID收集为空：原因=ad_units 缺失或格式错误")
            return emptyList()
        }

        val result = mutableListOf<String>()
        val processedUnitIds = mutableSetOf<String>()
        var skippedCount = 0
        // Entries that are not objects give a null item, so they count as skipped instead of
        // failing the loop.
        for (index in 0 until adUnits.length()) {
            val item = adUnits.optJSONObject(index)
            val adUnitId = item?.getValueOrNull("ad_unit_id") as? String
            val normalizedAdUnitId = adUnitId?.trim().orEmpty()
            if (normalizedAdUnitId.isEmpty() || !processedUnitIds.add(normalizedAdUnitId)) {
                skippedCount++
                continue
            }
            result.add(normalizedAdUnitId)
        }
        DGAdLog.d(
            TAG,
            "MAX 广告位ID收集完成：原始数量=${adUnits.length()}，有效数量=${result.size}，跳过数量=$skippedCount",
        )
        return result
    }

    /**
     * All three required fields are read before the null check, so one bad entry reports every
     * missing field at once. An entry with a bad field, a duplicate ID or a duplicate name is
     * dropped entirely. It does not reserve its name or ID for later entries, except that a
     * duplicate name's ID is already reserved, because IDs are checked first.
     */
    private fun parseAdUnits(
        algorithmConfig: JSONObject,
        errors: MutableList<String>,
    ): List<Algo02AdUnitConfig> {
        val adUnits = algorithmConfig.parseAdUnitsArray()
        // An empty array counts the same as a missing one.
        if (adUnits == null || adUnits.length() == 0) {
            errors.add("ad_units 必须是非空数组")
            return emptyList()
        }

        val parsed = mutableListOf<Algo02AdUnitConfig>()
        val processedUnitNames = mutableSetOf<String>()
        val allUnitIds = mutableSetOf<String>()
        for (index in 0 until adUnits.length()) {
            val context = "ad_units[$index]"
            val item = adUnits.optJSONObject(index)
            if (item == null) {
                errors.add("$context 必须是对象")
                continue
            }

            val adUnitId = item.readNonBlankString(
                key = "ad_unit_id",
                context = context,
                errors = errors,
            )
            val adUnitName = item.readNonBlankString(
                key = "ad_unit_name",
                context = context,
                errors = errors,
            )
            val floorEcpm = item.readFloorEcpm(
                context = context,
                errors = errors,
            )
            if (adUnitId == null || adUnitName == null || floorEcpm == null) {
                continue
            }
            // IDs are compared after trimming, so " x" and "x" count as duplicates.
            if (!allUnitIds.add(adUnitId)) {
                errors.add("$context.ad_unit_id 与前序广告位重复")
                continue
            }
            if (!processedUnitNames.add(adUnitName)) {
                errors.add("$context.ad_unit_name 重复: $adUnitName")
                continue
            }

            parsed.add(
                Algo02AdUnitConfig(
                    adUnitId = adUnitId,
                    adUnitName = adUnitName,
                    floorEcpm = floorEcpm,
                    adGrade = when {
                        // Grades come from a case-insensitive letter followed only by digits, so
                        // "H12" is High and "m3" is Middle. "h1a" or "x1" is Unknown.
                        highGradePattern.matches(adUnitName) -> DGAdGrade.High
                        middleGradePattern.matches(adUnitName) -> DGAdGrade.Middle
                        lowGradePattern.matches(adUnitName) -> DGAdGrade.Low
                        else -> DGAdGrade.Unknown
                    },
                    cdGroupSeconds = item.parseCdGroupSeconds(
                        defaultValue = Algo02AdUnitConfig.DEFAULT_CD_GROUP_SECONDS,
                        context = context,
                    ),
                    failureStageSize = item.readPositiveInt(
                        key = "failure_stage_size",
                        defaultValue = Algo02AdUnitConfig.DEFAULT_FAILURE_STAGE_SIZE,
                        context = context,
                    ),
                    shieldedAdUnitNames = item.parseShieldedAdUnitNames(context),
                    sourceIndex = index,
                ),
            )
        }

        // Rank is taken after sorting with AdUnitPriceComparator, so the unit that ends up last
        // in that order is the one held to failure_max_stage 0. With no parsed units this is -1
        // and matches no rank.
        val terminalUnitRank = parsed.lastIndex
        // failure_max_stage is read only after sorting, because its default and its forced value
        // depend on the sorted rank. With three units the ranks are 0, 1 and 2, and only rank 2 is
        // tied to the terminal stage.
        val sorted = parsed
            .sortedWith(ComparatorAdapter(AdUnitPriceComparator()))
            .mapIndexed { rank, unit ->
                val defaultFailureMaxStage = if (rank == terminalUnitRank) {
                    Algo02AdUnitConfig.TERMINAL_FAILURE_MAX_STAGE
                } else {
                    Algo02AdUnitConfig.DEFAULT_FAILURE_MAX_STAGE
                }
                // getJSONObject cannot fail here, because sourceIndex is only set for indices
                // where optJSONObject returned an object.
                val rawAdUnit = adUnits.getJSONObject(unit.sourceIndex)
                val failureMaxStage = rawAdUnit.readNonNegativeInt(
                    key = "failure_max_stage",
                    defaultValue = defaultFailureMaxStage,
                    context = "ad_units[${unit.sourceIndex}]",
                )
                // A configured value on the terminal unit is overridden with a warning rather than
                // an error. A value of 0 on a non-terminal unit is kept.
                if (rank == terminalUnitRank &&
                    failureMaxStage != Algo02AdUnitConfig.TERMINAL_FAILURE_MAX_STAGE
                ) {
                    DGAdLog.w(
                        TAG,
                        "排序后末位广告位 ${unit.adUnitName}.failure_max_stage 必须为 0，" +
                            "已使用默认值 0",
                    )
                    unit.copy(failureMaxStage = Algo02AdUnitConfig.TERMINAL_FAILURE_MAX_STAGE)
                } else {
                    unit.copy(failureMaxStage = failureMaxStage)
                }
            }
        // The set is built after invalid units were dropped. A shielded name that points at a
        // dropped unit therefore counts as unknown.
        val configuredUnitNames = sorted
            .map { unit -> unit.adUnitName }
            .toSet()
        // Any self-reference or unknown name drops the whole shielded list.
        val validated = sorted.map { unit ->
            var hasInvalidShieldedName = false
            // The flag is set inside the filter, so all entries are still visited and each bad one
            // is logged. distinct only removes repeats of valid names. For example, unit h1 with
            // [m1, m1] keeps [m1], while [m1, h1] falls back to [].
            val validShieldedNames = unit.shieldedAdUnitNames
                .filter { shieldedName ->
                    when {
                        shieldedName == unit.adUnitName -> {
                            DGAdLog.w(
                                TAG,
                                "${unit.adUnitName}.shielded_ad_unit_names 包含自身，已回退为 []",
                            )
                            hasInvalidShieldedName = true
                            false
                        }
                        shieldedName !in configuredUnitNames -> {
                            DGAdLog.w(
                                TAG,
                                "${unit.adUnitName}.shielded_ad_unit_names 包含未知广告位 " +
                                    "$shieldedName，已回退为 []",
                            )
                            hasInvalidShieldedName = true
                            false
                        }
                        else -> true
                    }
                }
                .distinct()
            if (!hasInvalidShieldedName) {
                unit.copy(shieldedAdUnitNames = validShieldedNames)
            } else {
                unit.copy(shieldedAdUnitNames = emptyList())
            }
        }

        // The log shows both the raw order and the sorted order, so the effect of the comparator
        // can be checked.
        DGAdLog.d(
            TAG,
            "广告位数据组装完成并已按底价排序：原始数量=${adUnits.length()}，有效数量=${validated.size}，" +
                "原始顺序=${parsed.map { unit -> unit.adUnitName }}，" +
                "请求顺序=${validated.map { unit -> unit.adUnitName }}",
        )
        // The order of this list is the request order. parseTransitionMatrix and
        // createEmptyTransitionMatrix rely on it for the matrix layout.
        return validated
    }

    /**
     * Accepts a real array or a string that holds a JSON array. Any other type returns null
     * without a warning. Both callers treat null as missing ad_units.
     */
    private fun JSONObject.parseAdUnitsArray(): JSONArray? {
        val rawAdUnits = getValueOrNull("ad_units") ?: return null
        return when (rawAdUnits) {
            is JSONArray -> rawAdUnits
            is String -> rawAdUnits.trim().runCatching { JSONArray(this) }
                .onFailure { DGAdLog.w(TAG, "JSON 数组字符串解析失败") }
                .getOrNull()
            else -> null
        }
    }

    /**
     * A non-array value, or any entry that is not a non-blank string, discards the whole list.
     * Only an absent key falls back silently. Names are trimmed, but duplicates and unknown names
     * are left for parseAdUnits to check.
     */
    private fun JSONObject.parseShieldedAdUnitNames(context: String): List<String> {
        if (!has("shielded_ad_unit_names")) {
            return emptyList()
        }
        val array = optJSONArray("shielded_ad_unit_names")
        if (array == null) {
            DGAdLog.w(
                TAG,
                "$context.shielded_ad_unit_names 不是字符串数组，已回退为 []",
            )
            return emptyList()
        }

        val result = mutableListOf<String>()
        for (index in 0 until array.length()) {
            val value = array.opt(index)
            val name = (value as? String)?.trim().orEmpty()
            if (name.isEmpty()) {
                DGAdLog.w(
                    TAG,
                    "$context.shielded_ad_unit_names[$index] 不是非空字符串，已回退为 []",
                )
                return emptyList()
            }
            result.add(name)
        }
        return result
    }

    /**
     * Names follow the given ad unit order, and every cell is 0.0. With no ad units this is an
     * empty 0 by 0 matrix.
     */
    private fun createEmptyTransitionMatrix(
        adUnits: List<Algo02AdUnitConfig>,
    ): Algo02TransitionMatrixConfig {
        val names = adUnits.map { unit -> unit.adUnitName }
        return Algo02TransitionMatrixConfig(
            adUnitNames = names,
            values = List(names.size) { List(names.size) { 0.0 } },
        )
    }

    /**
     * Structural faults (a missing object, bad or duplicate names, a name set that does not match
     * ad_units, a wrong shape or a value outside [0, 1]) return the zero matrix. Rule faults found
     * after reordering only add errors, and the reordered matrix is still returned.
     */
    private fun parseTransitionMatrix(
        value: JSONObject?,
        adUnits: List<Algo02AdUnitConfig>,
        errors: MutableList<String>,
    ): Algo02TransitionMatrixConfig {
        if (value == null) {
            errors.add("failure_adjustment.transition_matrix 必须是对象")
            return createEmptyTransitionMatrix(adUnits)
        }
        val adUnitNames = value.parseTransitionMatrixAdUnitNames(errors)
        // Names are already trimmed, so duplicates are detected after trimming.
        if (adUnitNames.size != adUnitNames.toSet().size) {
            errors.add("failure_adjustment.transition_matrix.ad_unit_names 包含重复名称")
            return createEmptyTransitionMatrix(adUnits)
        }
        val currentUnitNames = adUnits.map { unit -> unit.adUnitName }
        // The configured names must be a permutation of the parsed unit names. Their order may
        // differ, because the matrix is reordered below.
        if (
            adUnitNames.toSet() != currentUnitNames.toSet() ||
            adUnitNames.size != currentUnitNames.size
        ) {
            errors.add("transition matrix 广告位名称必须与 ad_units 完全一致")
            return createEmptyTransitionMatrix(adUnits)
        }
        val values = value.optJSONArray("values")
        if (values == null || values.length() != adUnitNames.size) {
            errors.add("failure_adjustment.transition_matrix.values 必须是 N*N 数组")
            return createEmptyTransitionMatrix(adUnits)
        }

        val parsedValues = MutableList(adUnitNames.size) { MutableList(adUnitNames.size) { 0.0 } }
        var isMatrixStructureValid = true
        // The loop checks every row and cell before giving up, so all shape and range faults are
        // reported together. Rejected cells stay 0.0, but the matrix is discarded anyway.
        for (row in 0 until adUnitNames.size) {
            val rowValues = values.optJSONArray(row)
            if (rowValues == null || rowValues.length() != adUnitNames.size) {
                errors.add("transition matrix 第 $row 行长度必须为 ${adUnitNames.size}")
                isMatrixStructureValid = false
                continue
            }
            for (column in 0 until adUnitNames.size) {
                // Only JSON numbers pass. A string such as "0.5" or a non-finite value becomes
                // null and counts as invalid.
                val probability = rowValues.opt(column).toDoubleOrNull()
                if (probability == null || probability !in 0.0..1.0) {
                    isMatrixStructureValid = false
                    errors.add("transition matrix[$row][$column] 必须是 [0, 1] 内有限数值")
                    continue
                }
                parsedValues[row][column] = probability
            }
        }
        if (!isMatrixStructureValid) {
            return createEmptyTransitionMatrix(adUnits)
        }

        // Reorder rows and columns from the configured name order to the sorted ad unit order.
        val sourceIndexByName = adUnitNames
            .mapIndexed { index, name -> name to index }
            .toMap()
        // Cell [i][j] of the result is taken from the configured positions of names i and j. For
        // example, configured order [b, a] and sorted order [a, b] give result[0][1] =
        // parsed[1][0], the configured b-row value for a's transition.
        val reorderedValues = currentUnitNames.map { row ->
            val sourceRow = sourceIndexByName.getValue(row)
            currentUnitNames.map { column ->
                val sourceColumn = sourceIndexByName.getValue(column)
                parsedValues[sourceRow][sourceColumn]
            }
        }

        DGAdLog.d(
            TAG,
            "失败转移矩阵校验完成：矩阵维度=${currentUnitNames.size}，" +
                "是否重排=${adUnitNames != currentUnitNames}，" +
                "原始顺序=$adUnitNames，目标顺序=$currentUnitNames",
        )
        // The rules below apply in sorted order: the last unit's row must be all zeros, and any
        // other row may put probability only on later units. With a single unit, its only row is
        // the final row.
        for ((rowIndex, row) in reorderedValues.withIndex()) {
            val rowName = currentUnitNames[rowIndex]
            val isFinalRow = rowIndex == currentUnitNames.lastIndex
            if (isFinalRow) {
                val finalRowHasInvalidProbability = row.any { probability ->
                    probability != 0.0
                }
                if (finalRowHasInvalidProbability) {
                    errors.add("transition matrix 末位广告位 $rowName 的转移行必须全部为 0")
                }
                continue
            }
            row.forEachIndexed { columnIndex, probability ->
                if (columnIndex <= rowIndex && probability != 0.0) {
                    errors.add(
                        "transition matrix 只允许从前序广告位向后序广告位转移: " +
                            "$rowName -> ${currentUnitNames[columnIndex]}",
                    )
                }
            }
            // Only cells after the diagonal are summed, because earlier cells were already checked
            // to be zero. For a row of unit 0 of 3 with [0, 0.4, 0.6], the sum is 1.0 and passes.
            // Any sum off by more than 1e-6 is an error.
            val rowSum = row.subList(rowIndex + 1, row.size).sum()
            val isRowSumValid = rowSum.isFinite() && kotlin.math.abs(rowSum - 1.0) <= 1e-6
            if (!isRowSumValid) {
                errors.add(
                    "transition matrix 广告位 $rowName 的后序转移概率之和必须为 1, actual=$rowSum",
                )
            }
        }

        return Algo02TransitionMatrixConfig(
            adUnitNames = currentUnitNames,
            values = reorderedValues,
        )
    }

    /**
     * An absent key and a list with no valid names both give the same error. A list whose every
     * entry is blank therefore reports each entry and then the empty list.
     */
    private fun JSONObject.parseTransitionMatrixAdUnitNames(
        errors: MutableList<String>,
    ): List<String> {
        if (!has("ad_unit_names")) {
            errors.add("failure_adjustment.transition_matrix.ad_unit_names 必须是非空字符串数组")
            return emptyList()
        }
        val adUnitNames = parseAdUnitNames(errors)
        if (adUnitNames.isEmpty()) {
            errors.add("failure_adjustment.transition_matrix.ad_unit_names 必须是非空字符串数组")
        }
        return adUnitNames
    }

    /**
     * Blank or non-string entries are reported and skipped, not kept as placeholders. As a result,
     * the count check against ad_units later fails too.
     */
    private fun JSONObject.parseAdUnitNames(
        errors: MutableList<String>,
    ): List<String> {
        if (!has("ad_unit_names")) {
            return emptyList()
        }
        val array = optJSONArray("ad_unit_names")
        if (array == null) {
            errors.add("failure_adjustment.transition_matrix.ad_unit_names 必须是字符串数组")
            return emptyList()
        }
        val adUnitNames = mutableListOf<String>()
        for (index in 0 until array.length()) {
            val name = array.opt(index) as? String
            if (name.isNullOrBlank()) {
                errors.add(
                    "failure_adjustment.transition_matrix.ad_unit_names[$index] 必须是非空字符串",
                )
            } else {
                adUnitNames.add(name.trim())
            }
        }
        return adUnitNames
    }

    /**
     * Any bad entry returns the whole default list. An empty array is kept as an empty list, not
     * replaced by the default. For example, [5, 2.5] falls back, but [5, 2.0] gives [5, 2].
     */
    private fun JSONObject.parseCdGroupSeconds(
        defaultValue: List<Int>,
        context: String,
    ): List<Int> {
        if (!has("cd_group_seconds")) {
            return defaultValue
        }
        val array = optJSONArray("cd_group_seconds")
        if (array == null) {
            DGAdLog.w(
                TAG,
                "$context.cd_group_seconds 不是非负整数数组，已回退为 $defaultValue",
            )
            return defaultValue
        }
        val values = mutableListOf<Int>()
        for (index in 0 until array.length()) {
            val value = array.opt(index).toIntegerOrNull()
            if (value == null || value < 0) {
                DGAdLog.w(
                    TAG,
                    "$context.cd_group_seconds[$index] 不是非负整数，已回退为 $defaultValue",
                )
                return defaultValue
            }
            values.add(value)
        }
        return values
    }

    /**
     * Surrounding whitespace is trimmed before parsing. A parse failure is logged and returns null
     * instead of throwing.
     */
    private fun parseJsonObject(value: String): JSONObject? {
        return value.trim().runCatching { JSONObject(this) }
            .onFailure { DGAdLog.w(TAG, "JSON 对象字符串解析失败") }
            .getOrNull()
    }

    private fun JSONObject.readJsonObject(
        key: String,
    ): JSONObject? {
        val raw = getValueOrNull(key) ?: return null
        return when (raw) {
            is JSONObject -> raw
            is String -> parseJsonObject(raw)
            else -> null
        }.also {
            if (it == null) {
                DGAdLog.w(TAG, "$key 必须是对象，已使用该参数组默认值")
            }
        }
    }

    /**
     * Only JSON strings pass; a numeric ID is rejected. The stored value is trimmed, so later
     * comparisons ignore surrounding whitespace.
     */
    private fun JSONObject.readNonBlankString(
        key: String,
        context: String,
        errors: MutableList<String>,
    ): String? {
        val value = getValueOrNull(key)
        if (value !is String || value.isBlank()) {
            errors.add("$context.$key 必须是非空字符串")
            return null
        }
        return value.trim()
    }

    /**
     * Zero, negative, non-numeric and non-finite floors are hard errors that drop the unit.
     */
    private fun JSONObject.readFloorEcpm(
        context: String,
        errors: MutableList<String>,
    ): Double? {
        val floorEcpm = getValueOrNull("floor_ecpm").toDoubleOrNull()
        if (floorEcpm == null || floorEcpm <= 0.0) {
            errors.add("$context.floor_ecpm 必须是正有限数值")
            return null
        }
        return floorEcpm
    }

    /**
     * The range [0.01, 0.99] includes both ends. A present but invalid value only warns and uses
     * the default. An absent or null key returns the default without a warning.
     */
    private fun JSONObject.readProbability(
        key: String,
        defaultValue: Double,
        context: String,
    ): Double {
        val rawValue = getValueOrNull(key) ?: return defaultValue
        val value = rawValue.toDoubleOrNull()
        if (value == null || value !in 0.01..0.99) {
            DGAdLog.w(
                TAG,
                "$context.$key 必须位于 [0.01, 0.99]，已使用默认值 $defaultValue",
            )
            return defaultValue
        }
        return value
    }

    /**
     * Accepts only whole-valued numbers above zero. For example, 3.0 gives 3, while 2.5, 0 and -1
     * fall back to the default.
     */
    private fun JSONObject.readPositiveInt(
        key: String,
        defaultValue: Int,
        context: String,
    ): Int {
        val value = getValueOrNull(key) ?: return defaultValue
        val integerValue = value.toIntegerOrNull()
        if (integerValue == null || integerValue <= 0) {
            DGAdLog.w(TAG, "$context.$key 必须是正整数，已使用默认值 $defaultValue")
            return defaultValue
        }
        return integerValue
    }

    /**
     * Same as readPositiveInt, except that 0 is accepted.
     */
    private fun JSONObject.readNonNegativeInt(
        key: String,
        defaultValue: Int,
        context: String,
    ): Int {
        val value = getValueOrNull(key) ?: return defaultValue
        val integerValue = value.toIntegerOrNull()
        if (integerValue == null || integerValue < 0) {
            DGAdLog.w(TAG, "$context.$key 必须是非负整数，已使用默认值 $defaultValue")
            return defaultValue
        }
        return integerValue
    }

    /**
     * A missing key returns the default silently. A non-numeric, zero or negative value warns and
     * returns the default.
     */
    private fun JSONObject.readPositiveDouble(
        key: String,
        defaultValue: Double,
        context: String,
    ): Double {
        val rawValue = getValueOrNull(key) ?: return defaultValue
        val value = rawValue.toDoubleOrNull()
        if (value == null || value <= 0.0) {
            DGAdLog.w(TAG, "$context.$key 必须是正有限数值，已使用默认值 $defaultValue")
            return defaultValue
        }
        return value
    }

    /**
     * The warning prefix is fixed to slot_weight, which matches its only caller.
     */
    private fun JSONObject.readNonNegativeDouble(
        key: String,
        defaultValue: Double,
    ): Double {
        val rawValue = getValueOrNull(key) ?: return defaultValue
        val value = rawValue.toDoubleOrNull()
        if (value == null || value < 0.0) {
            DGAdLog.w(
                TAG,
                "slot_weight.$key 必须是非负有限数值，已使用默认值 $defaultValue",
            )
            return defaultValue
        }
        return value
    }

    /**
     * An explicit JSON null is treated like an absent key, so helpers take the same default path
     * for both.
     */
    private fun JSONObject.getValueOrNull(key: String): Any? {
        if (!has(key)) {
            return null
        }
        val value = opt(key)
        return if (value == JSONObject.NULL) null else value
    }

    /**
     * Booleans, strings and other non-number types give null, as do NaN and infinite values.
     */
    private fun Any?.toDoubleOrNull(): Double? {
        val value = when (this) {
            is Number -> toDouble()
            else -> null
        }
        return value?.takeIf { it.isFinite() }
    }

    /**
     * A value is whole only if rounding leaves it unchanged. A huge double rounds to a long
     * outside the Int range and is then rejected, rather than being truncated.
     */
    private fun Any?.toIntegerOrNull(): Int? {
        val value = toDoubleOrNull() ?: return null
        if (value != value.roundToLong().toDouble()) {
            return null
        }
        val longValue = value.roundToLong()
        if (longValue < Int.MIN_VALUE || longValue > Int.MAX_VALUE) {
            return null
        }
        return longValue.toInt()
    }

    private companion object {
        const val TAG = "MaxAlgo02ConfigParser"
        /**
         * The patterns are anchored and case-insensitive, so the whole name must match.
         */
        val highGradePattern = Regex("(?i)^h\\d+$")
        val middleGradePattern = Regex("(?i)^m\\d+$")
        val lowGradePattern = Regex("(?i)^l\\d+$")
    }
}
