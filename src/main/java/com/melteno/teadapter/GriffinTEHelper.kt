/*
 * Turns a Griffin grouping config JSON into groups of conditions and picks one insid by testing
 * those conditions against a JSON snapshot of user analytics data. parseConfig builds a
 * GriffinTEConfig, and resolveInsId either takes an explicit analytics JSON or builds a default
 * one by merging the TEUserAnalyticsHelper blocks into one object. Each group's conditions go
 * through evaluateConditions, which folds the next connectors into an OR of AND runs.
 * evaluateCondition looks up each key by path or by normalized leaf name and compares it using the
 * normalized operator. Parse and lookup failures become empty configs, empty snapshots, missing
 * values or false results instead of exceptions, and all logging goes through a lazy debugLog that
 * can also feed a test collector.
 */
package com.melteno.teadapter

import com.melteno.common.AppContext
import com.melteno.common.DGLog
import com.melteno.engage.te.domain.TEUserAnalyticsHelper
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Griffin 动态分组解析与 insid 匹配工具。
 *
 * 本类负责两件事：
 * 1. 将 Griffin 配置 JSON 解析为本地可执行的数据结构。
 * 2. 基于当前分析数据快照，从多个 group 中命中一个最终 `insid`。
 *
 * 当前匹配规则约定如下：
 * - `key` 既可以是 JSON path，也可以只是叶子字段名，例如：
 *   - `data.userPropData.userAttrs.isNewUsers`
 *   - `userPropData.userAttrs.isNewUsers`
 *   - `isNewUsers`
 * - 访问路径时会兼容大小写、下划线、连字符和空格写法，因此 `isNewUsers` 可匹配 `is_new_users`、`is-new-users`、`Is New Users`。
 * - group 内按 `conditions` 顺序求值，`next=OR/AND/null` 负责连接当前条件与下一个条件。
 * - 命中第一个满足条件的 group 后立即返回，不继续尝试后续 group。
 * - 所有 group 都未命中时，返回 `default_insid`。
 */
object GriffinTEHelper {

    private const val TAG = "GriffinTEHelper"

    /** 单次拼接日志 key 的上限，避免异常大包体把日志刷爆。 */
    private const val MAX_LOG_KEYS = 80

    /**
     * Test-only sink shared by every debugLog path; when it is non-null, messages are built and
     * handed to it even if the app is not in debug mode.
     */
    private var debugLogCollectorForTest: ((String) -> Unit)? = null
    /**
     * When set, currentAnalyticsJson returns this provider's output instead of reading
     * TEUserAnalyticsHelper; it applies to every caller of the singleton until the installing
     * block returns.
     */
    private var defaultAnalyticsJsonProviderForTest: (() -> String)? = null

    internal fun withDefaultAnalyticsJsonProviderForTest(
        provider: () -> String,
        block: () -> Unit,
    ) {
        // The previous provider is saved and restored in finally, so nested calls unwind correctly
        // and a throwing block does not leave the override in place.
        val previous = defaultAnalyticsJsonProviderForTest
        defaultAnalyticsJsonProviderForTest = provider
        try {
            block()
        } finally {
            defaultAnalyticsJsonProviderForTest = previous
        }
    }

    /** 仅供单测收集本类日志，不影响正常运行期的 DGLog 输出。 */
    internal fun collectDebugLogsForTest(block: () -> Unit): List<String> {
        val logs = mutableListOf<String>()
        val previous = debugLogCollectorForTest
        // Every debugLog call made while block runs appends to this list; the list is returned
        // only if block completes normally, because an exception propagates past the return.
        debugLogCollectorForTest = logs::add
        try {
            block()
        } finally {
            debugLogCollectorForTest = previous
        }
        return logs
    }

    /**
     * The message lambda runs only when debug output or a test collector is active, so string
     * building costs nothing otherwise; the collector receives the message even when DGLog is
     * skipped.
     */
    private fun debugLog(messageProvider: () -> String) {
        // 先判空再拼日志，避免生产环境在高频匹配时无意义地制造字符串。
        val debugEnabled = isDebugLogEnabled()
        val collector = debugLogCollectorForTest
        if (!debugEnabled && collector == null) {
            return
        }

        val message = messageProvider()
        collector?.invoke(message)
        if (debugEnabled) {
            DGLog.d(TAG, message)
        }
    }

    /**
     * Same gate as the overload above, but the caller supplies the debug flag instead of it being
     * read from AppContext.
     */
    private fun debugLog(
        isDebugLogEnabled: Boolean,
        messageProvider: () -> String,
    ) {
        val collector = debugLogCollectorForTest
        if (!isDebugLogEnabled && collector == null) {
            return
        }

        val message = messageProvider()
        collector?.invoke(message)
        if (isDebugLogEnabled) {
            DGLog.d(TAG, message)
        }
    }

    /**
     * Any exception while reading the debug flag is treated as debug being off.
     */
    private fun isDebugLogEnabled(): Boolean = runCatching { AppContext.getInstance().isDebug }.getOrDefault(false)

    /**
     * 分析组件内部使用的逻辑连接符。
     * OR 优先级低于 AND。
     */
    enum class LogicalNext {
        // parseNext maps a condition's next field to these values case-insensitively; any other
        // value, including a missing one, becomes null, which evaluateConditions treats as the end
        // of the chain.
        AND,
        OR,
    }

    /**
     * Griffin 配置顶层结构。
     */
    data class GriffinTEConfig(
        val version: String?,
        val defaultInsId: String?,
        val groups: List<GriffinTEGroup>,
    )

    /**
     * Griffin 单个分组配置。
     */
    data class GriffinTEGroup(
        val insId: String,
        val desc: String?,
        val conditions: List<GriffinTECondition>,
    )

    /**
     * Griffin 单个条件配置。
     */
    data class GriffinTECondition(
        val key: String,
        val op: String,
        val value: String,
        val next: LogicalNext?,
    )

    /**
     * 解析 Griffin 配置 JSON。
     */
    @JvmStatic
    fun parseConfig(configJson: String): GriffinTEConfig {
        /**
         * A blank or unparseable config yields a config with no groups and no default, so
         * resolveInsId then returns null.
         */
        if (configJson.isBlank()) {
            debugLog { "parseConfig skipped: configJson is blank" }
            return emptyConfig()
        }

        return runCatching {
            parseConfig(JSONObject(configJson))
        }.onFailure { throwable ->
            debugLog { "parseConfig failed: ${throwable.message}" }
        }.getOrDefault(emptyConfig())
    }

    /**
     * 解析 Griffin 配置对象。
     */
    @JvmStatic
    fun parseConfig(configJson: JSONObject): GriffinTEConfig {
        // A missing or non-array groups field is treated as having no groups.
        val groupJsonArray = configJson.optJSONArray("groups") ?: JSONArray()

        // 非法 group 直接跳过，避免单个脏数据拖垮整份动态分组规则。
        val groups =
            buildList {
                for (groupIndex in 0 until groupJsonArray.length()) {
                    val groupJson = groupJsonArray.optJSONObject(groupIndex) ?: continue
                    // Entries that are not JSON objects were skipped silently above; insid is
                    // trimmed, and a group whose insid is missing or blank is dropped with a log.
                    // A group with no usable conditions is still kept, but matchesGroup never
                    // accepts it.
                    val insId = groupJson.optString("insid").trim()
                    if (insId.isBlank()) {
                        debugLog { "parseConfig skipped group[$groupIndex]: insid is blank" }
                        continue
                    }

                    add(
                        GriffinTEGroup(
                            insId = insId,
                            desc = groupJson.optString("desc").takeIf { it.isNotBlank() },
                            conditions = parseConditions(groupJson.optJSONArray("conditions")),
                        ),
                    )
                }
            }

        // optString returns an empty string for missing fields, so takeIf maps an absent or blank
        // version or default_insid to null.
        val config =
            GriffinTEConfig(
                version = configJson.optString("version").takeIf { it.isNotBlank() },
                defaultInsId = configJson.optString("default_insid").takeIf { it.isNotBlank() },
                groups = groups,
            )
        debugLog {
            "parseConfig success: version=${config.version}, " +
                "defaultInsId=${config.defaultInsId}, groupCount=${config.groups.size}"
        }
        return config
    }

    /**
     * 根据配置 JSON 与当前分析数据快照解析最终命中的 insid。
     *
     * 默认会使用 [TEUserAnalyticsHelper] 汇总出的快照 JSON。
     */
    @JvmStatic
    fun resolveInsId(configJson: String): String? {
        debugLog { "resolveInsId use current analytics snapshot" }
        // On failure the snapshot text is "{}", which is not blank, so the overload treats it as
        // custom input rather than building the snapshot a second time.
        return resolveInsId(configJson, analyticsJson = currentAnalyticsJson())
    }

    /**
     * 根据配置 JSON 与显式传入的分析数据 JSON 解析最终命中的 insid。
     *
     * 当 [analyticsJson] 为空时，会自动读取当前默认分析快照。
     */
    @JvmStatic
    fun resolveInsId(
        configJson: String,
        analyticsJson: String?,
    ): String? {
        // Null and blank input both select the live snapshot; non-blank input that fails to parse
        // is not replaced by the snapshot but becomes an empty object in parseAnalyticsJson, so
        // every condition then sees missing values.
        val usesDefaultAnalyticsJson = analyticsJson.isNullOrBlank()
        val actualAnalyticsJson = analyticsJson?.takeIf { it.isNotBlank() } ?: currentAnalyticsJson()
        debugLog {
            "resolveInsId input: configLength=${configJson.length}, " +
                "analyticsSource=${if (usesDefaultAnalyticsJson) "DEFAULT" else "CUSTOM"}, " +
                "analyticsLength=${actualAnalyticsJson.length}"
        }
        if (usesDefaultAnalyticsJson) {
            debugLog { "resolveInsId analyticsJson is empty, use current analytics snapshot" }
        }
        val analytics = parseAnalyticsJson(actualAnalyticsJson)
        logAnalyticsSnapshot("resolveInsId analytics", analytics)
        // The config is parsed again on every call; nothing is cached between resolutions.
        return resolveInsId(parseConfig(configJson), analytics)
    }

    internal fun resolveInsIdForTest(
        configJson: String,
        analytics: Map<String, Any?>,
    ): String? {
        // Builds a JSONObject from the map, so tests can pass nested structures without writing
        // JSON text.
        return resolveInsId(parseConfig(configJson), JSONObject(analytics))
    }

    internal fun resolveInsIdForTest(
        configJson: String,
        analytics: JSONObject,
    ): String? {
        return resolveInsId(parseConfig(configJson), analytics)
    }

    /**
     * Group order matters: an earlier group wins even if a later one also matches. Example: with
     * groups [A, B] that both match, A's insid is returned; if neither matches, default_insid is
     * returned, which may be null.
     */
    private fun resolveInsId(
        config: GriffinTEConfig,
        analytics: JSONObject,
    ): String? {
        debugLog {
            "resolveInsId start: groupCount=${config.groups.size}, defaultInsId=${config.defaultInsId}"
        }
        // group 按 Griffin 配置顺序逐个评估，第一个命中的 group 决定最终 insid。
        config.groups.forEachIndexed { groupIndex, group ->
            val matched = matchesGroup(group, analytics)
            debugLog {
                "resolveInsId group[$groupIndex] ${group.toLogLabel()} matched=$matched"
            }
            if (matched) {
                debugLog { "resolveInsId hit: insid=${group.insId}" }
                // forEachIndexed is inline, so this return leaves resolveInsId itself and later
                // groups are never evaluated.
                return group.insId
            }
        }
        debugLog { "resolveInsId fallback: insid=${config.defaultInsId}" }
        return config.defaultInsId
    }

    /**
     * 当前分组是否满足配置命中条件。
     */
    @JvmStatic
    fun matchesGroup(
        group: GriffinTEGroup,
        analytics: JSONObject,
    ): Boolean {
        // The empty case must be rejected here because evaluateConditions reads
        // conditions.first(); it also means a group without conditions never matches.
        if (group.conditions.isEmpty()) {
            debugLog { "matchesGroup skipped: ${group.toLogLabel()} has empty conditions" }
            return false
        }
        return evaluateConditions(group.conditions, analytics)
    }

    private fun currentAnalyticsJson(): String {
        // The test provider takes precedence; if it throws, the snapshot becomes "{}" and the live
        // helper is not consulted.
        defaultAnalyticsJsonProviderForTest?.let { provider ->
            return runCatching {
                provider().also { json ->
                    debugLog { "currentAnalyticsJson for test: $json" }
                }
            }.onFailure { throwable ->
                debugLog { "build currentAnalyticsJson for test failed: ${throwable.message}" }
            }.getOrElse { "{}" }
        }
        // 默认分析快照由 TEUserAnalyticsHelper 导出的各分析块合并而成。
        return runCatching { buildDefaultAnalyticsSnapshot().toString() }
            .onSuccess { analyticsJson ->
                debugLog { "currentAnalyticsJson : $analyticsJson" }
            }
            .onFailure { throwable ->
                debugLog { "build currentAnalyticsJson failed: ${throwable.message}" }
            }
            .getOrElse { "{}" }
    }

    private fun buildDefaultAnalyticsSnapshot(): JSONObject {
        return buildDefaultAnalyticsSnapshot(TEUserAnalyticsHelper.getInstance())
    }

    /**
     * Each getter is called once while the list is built, then each block is logged and merged in
     * list order. A key found at the top level of two blocks keeps the value from the later block,
     * for example adsBannerData over userAnalyticsData.
     */
    private fun buildDefaultAnalyticsSnapshot(helper: TEUserAnalyticsHelper): JSONObject {
        val blocks =
            listOf(
                "userAnalyticsData" to helper.getUserAnalyticsDataAsJson(),
                "activateAnalyticsData" to helper.getActivateAnalyticsDataAsJson(),
                "payAnalyticsData" to helper.getPayAnalyticsDataAsJson(),
                "clearLevelAnalyticsData" to helper.getClearLevelAnalyticsDataAsJson(),
                "adsAnalyticsData" to helper.getAdsAnalyticsDataAsJson(),
                "adsRevenueData" to helper.getAdsRevenueDataAsJson(),
                "adsRVData" to helper.getAdsRVDataAsJson(),
                "adsFSData" to helper.getAdsFSDataAsJson(),
                "adsBannerData" to helper.getAdsBannerDataAsJson(),
            )
        blocks.forEach { (name, json) ->
            logAnalyticsBlock(name, json)
        }
        // The blocks are passed on as JSON strings, so each one is parsed again during the merge
        // after being parsed for logging.
        return buildAnalyticsSnapshot(*blocks.map { it.second }.toTypedArray()).also { snapshot ->
            logAnalyticsSnapshot("DEFAULT_ANALYTICS_JSON snapshot", snapshot)
        }
    }

    internal fun buildAnalyticsSnapshotForTest(
        vararg analyticsJsonBlocks: String?,
    ): JSONObject {
        return buildAnalyticsSnapshot(*analyticsJsonBlocks)
    }

    private fun buildAnalyticsSnapshot(
        vararg analyticsJsonBlocks: String?,
    ): JSONObject {
        // 不同属性分组会分别导出独立 JSON，这里统一合并成一个平铺快照。
        return JSONObject().apply {
            // mergeParsedJson copies only top-level fields, so a nested object under a repeated
            // key is replaced rather than merged; null, blank or invalid blocks add nothing.
            analyticsJsonBlocks.forEach { block ->
                mergeParsedJson(this, block)
            }
        }
    }

    private fun logAnalyticsBlock(
        name: String,
        json: String?,
    ) {
        if (json.isNullOrBlank()) {
            debugLog { "analyticsBlock $name is blank" }
            return
        }

        // This parse serves only to log key names; a failure is logged and does not stop the
        // snapshot from being built.
        runCatching { JSONObject(json) }
            .onSuccess { blockJson ->
                debugLog {
                    "analyticsBlock $name: length=${json.length}, keys=${blockJson.keysForLog()}}"
                }
            }
            .onFailure { throwable ->
                debugLog {
                    "analyticsBlock $name parse failed: " +
                        "length=${json.length}, error=${throwable.message}"
                }
            }
    }

    private fun logAnalyticsSnapshot(
        label: String,
        analytics: JSONObject,
    ) {
        debugLog { "$label: keys=${analytics.keysForLog()}" }
    }

    /**
     * 解析条件列表。
     * op/value 保留字符串原值，后续再按规则做尽量兼容的比较。
     */
    private fun parseConditions(conditionsJsonArray: JSONArray?): List<GriffinTECondition> {
        // A missing conditions array parses to no conditions.
        val conditionsJson = conditionsJsonArray ?: JSONArray()
        return buildList {
            for (conditionIndex in 0 until conditionsJson.length()) {
                val conditionJson = conditionsJson.optJSONObject(conditionIndex) ?: continue
                // A missing key or op becomes an empty string; an empty op later normalizes to EQ,
                // and an empty key never finds a value. val keeps its JSON type only through
                // toString, so 3 becomes "3", true becomes "true", and a JSON null or missing val
                // becomes an empty string.
                add(
                    GriffinTECondition(
                        key = conditionJson.optString("key"),
                        op = conditionJson.optString("op"),
                        value = conditionJson.opt("val").unwrapJsonValue()?.toString().orEmpty(),
                        next = parseNext(conditionJson.opt("next")),
                    ),
                )
            }
        }
    }

    /**
     * 大小写不敏感解析 `next`。
     */
    private fun parseNext(nextValue: Any?): LogicalNext? {
        // Trimming and uppercasing make values like " and " and "Or" valid; a non-string next such
        // as a number is stringified and then maps to null.
        return when (nextValue?.toString()?.trim()?.uppercase()) {
            "AND" -> LogicalNext.AND
            "OR" -> LogicalNext.OR
            else -> null
        }
    }

    /**
     * 按条件顺序解析 `next` 控制位。
     *
     * 示例：
     * - `A AND B` 返回 `A && B`
     * - `A OR B` 返回 `A || B`
     * - `A AND B OR C AND D AND E` 返回 `(A && B) || (C && D && E)`
     * - 遇到 `next=null` 后不再向后拼接，剩余条件会被忽略
     */
    private fun evaluateConditions(
        conditions: List<GriffinTECondition>,
        analytics: JSONObject,
    ): Boolean {
        // first() is safe only because matchesGroup rejects empty lists. currentAndGroup holds the
        // running AND run, and currentOrGroup holds the OR of all finished runs.
        var currentAndGroup = evaluateCondition(conditions.first(), analytics)
        var currentOrGroup = false

        // Each step reads the connector stored on the left condition to join it with
        // conditions[index + 1], so the last condition's next is never read. Trace for A AND B OR
        // C with A=true, B=false, C=true: start and=true; index 0 AND gives and=false; index 1 OR
        // gives or=false, and=C=true; the loop ends and the result is false || true = true.
        for (index in 0 until conditions.lastIndex) {
            val nextCondition = conditions[index + 1]
            when (conditions[index].next) {
                LogicalNext.AND -> {
                    // AND 只决定当前 OR 组内的串联关系。
                    currentAndGroup = currentAndGroup && evaluateCondition(nextCondition, analytics)
                    debugLog { "evaluateConditions merge AND: currentAndGroup=$currentAndGroup" }
                }

                LogicalNext.OR -> {
                    // 遇到 OR 时先封存当前 AND 组，再从下一个 AND 语句组开始拼接。
                    currentOrGroup = currentOrGroup || currentAndGroup
                    // Unlike the AND branch, this always evaluates the next condition, even when
                    // currentOrGroup is already true.
                    currentAndGroup = evaluateCondition(nextCondition, analytics)
                    debugLog {
                        "evaluateConditions merge OR: currentOrGroup=$currentOrGroup, " +
                            "nextAndGroup=$currentAndGroup"
                    }
                }

                null -> {
                    // Conditions after the first null connector are never evaluated. For
                    // A(next=null) followed by B, index 0 returns A's result, and lastIndex -
                    // index = 1 reports B as ignored.
                    val result = currentOrGroup || currentAndGroup
                    val ignoredConditionCount = conditions.lastIndex - index
                    if (ignoredConditionCount > 0) {
                        debugLog {
                            "evaluateConditions: $ignoredConditionCount conditions ignored after null connector"
                        }
                    }
                    debugLog { "evaluateConditions end by null next: result=$result" }
                    return result
                }
            }
        }

        // Reached only when every condition except the last carries AND or OR.
        return (currentOrGroup || currentAndGroup).also { result ->
            debugLog { "evaluateConditions finish: result=$result" }
        }
    }

    /**
     * 对单个条件执行求值。
     */
    private fun evaluateCondition(
        condition: GriffinTECondition,
        analytics: JSONObject,
    ): Boolean {
        // The key is looked up before the operator is inspected, so the lookup runs even for
        // operators that compareValues will reject.
        val operator = normalizeOperator(condition.op)
        val actualValue = findAnalyticsValue(analytics, condition.key)
        // EXISTS succeeds for any found value, including empty strings, false and 0; a field
        // holding JSON null counts as absent because lookups unwrap JSONObject.NULL.
        return when (operator) {
            "EXISTS" -> {
                (actualValue != null).also { result ->
                    debugLog {
                        "evaluateCondition key=${condition.key}, op=$operator, expected=${condition.value}, actual=${actualValue.toLogValue()}, result=$result"
                    }
                }
            }

            "NOT_EXISTS", "NULL" -> {
                (actualValue == null).also { result ->
                    debugLog {
                        "evaluateCondition key=${condition.key}, op=$operator, expected=${condition.value}, actual=${actualValue.toLogValue()}, result=$result"
                    }
                }
            }

            else -> {
                // Every comparison operator, including negations such as NEQ, NOT_IN and
                // NOT_CONTAINS, returns false when the key is absent, so a negated condition never
                // matches missing data.
                if (actualValue == null) {
                    false.also { result ->
                        debugLog {
                            "evaluateCondition key=${condition.key}, op=$operator, expected=${condition.value}, actual=null, result=$result"
                        }
                    }
                } else {
                    compareValues(actualValue, operator, condition.value).also { result ->
                        debugLog {
                            "evaluateCondition key=${condition.key}, op=$operator, expected=${condition.value}, actual=${actualValue.toLogValue()}, result=$result"
                        }
                    }
                }
            }
        }
    }

    /**
     * 按归一化后的操作符比较实际值与配置值。
     */
    private fun compareValues(
        actualValue: Any,
        operator: String,
        expectedValue: String,
    ): Boolean {
        // operator is already normalized; an unknown operator arrives trimmed and uppercased and
        // falls into the else branch, which logs it and fails the condition.
        return when (operator) {
            "CONTAINS" -> containsValue(actualValue, expectedValue)
            "NOT_CONTAINS" -> !containsValue(actualValue, expectedValue)
            "REGEX" -> matchesRegex(actualValue, expectedValue)
            "EQ" -> areEquivalent(actualValue, expectedValue)
            "NEQ" -> !areEquivalent(actualValue, expectedValue)
            "GT", "GTE", "LT", "LTE" -> {
                // compareNumbers returns null when either side is not numeric, and that case is
                // false for all four operators. Example: actual "5" GTE "5.0" compares 5.0 with
                // 5.0, giving 0 and true; actual "abc" GT "1" is false.
                compareNumbers(actualValue, expectedValue)?.let { compareResult ->
                    when (operator) {
                        "GT" -> compareResult > 0
                        "GTE" -> compareResult >= 0
                        "LT" -> compareResult < 0
                        "LTE" -> compareResult <= 0
                        else -> false
                    }
                } ?: false
            }

            "IN" -> parseExpectedCandidates(expectedValue).any { candidate ->
                actualValue.stringsEqualIgnoreCase(candidate)
            }

            "NOT_IN" ->
                parseExpectedCandidates(expectedValue).none { candidate ->
                    actualValue.stringsEqualIgnoreCase(candidate)
                }

            else -> {
                debugLog {
                    "compareValues unsupported operator=$operator, actual=${actualValue.toLogValue()}, expected=$expectedValue"
                }
                false
            }
        }
    }

    /**
     * 数字比较仅在两边都能稳定转为数字时生效。
     */
    private fun compareNumbers(
        actualValue: Any,
        expectedValue: String,
    ): Int? {
        // Both sides are trimmed and parsed as Double, so integers, decimals and exponent forms
        // such as "1e3" compare numerically; a JSON number from the snapshot is read through its
        // toString.
        val actualNumber = actualValue.toString().trim().toDoubleOrNull()
        val expectedNumber = expectedValue.trim().toDoubleOrNull()
        return if (actualNumber != null && expectedNumber != null) {
            // The sign of this result drives the GT, GTE, LT and LTE checks in compareValues.
            actualNumber.compareTo(expectedNumber)
        } else {
            debugLog {
                "compareNumbers failed: actual=${actualValue.toLogValue()}, expected=$expectedValue, actualNumber=$actualNumber, expectedNumber=$expectedNumber"
            }
            null
        }
    }

    /**
     * 等值比较会优先尝试 boolean/number，再退化为忽略大小写字符串比较。
     */
    private fun areEquivalent(
        actualValue: Any,
        expectedValue: String,
    ): Boolean {
        // The checks run in order: strict booleans, then numbers, then case-insensitive text.
        // Examples: "TRUE" vs "true" is true as booleans; "1.0" vs "1" is true as numbers; "1" vs
        // "true" falls through to text and is false.
        val actualText = actualValue.toString().trim()
        val expectedText = expectedValue.trim()
        val actualBoolean = actualText.toStrictBooleanOrNull()
        val expectedBoolean = expectedText.toStrictBooleanOrNull()
        if (actualBoolean != null && expectedBoolean != null) {
            return actualBoolean == expectedBoolean
        }

        val actualNumber = actualText.toDoubleOrNull()
        val expectedNumber = expectedText.toDoubleOrNull()
        return if (actualNumber != null && expectedNumber != null) {
            actualNumber.compareTo(expectedNumber) == 0
        } else {
            actualText.equals(expectedText, ignoreCase = true)
        }
    }

    /**
     * 包含判断同时兼容标量与数组字段。
     */
    private fun containsValue(
        actualValue: Any,
        expectedValue: String,
    ): Boolean {
        // For an array field, some element must equal the expected text after trimming, ignoring
        // case, with JSON nulls dropped; any other value gets a case-insensitive substring test.
        // Example: ["vip","New"] CONTAINS "new" is true but CONTAINS "ne" is false, while the
        // string "renewal" CONTAINS "new" is true.
        return when (actualValue) {
            is JSONArray -> {
                buildList {
                    for (arrayIndex in 0 until actualValue.length()) {
                        actualValue.opt(arrayIndex).unwrapJsonValue()?.let(::add)
                    }
                }.any { item ->
                    item.stringsEqualIgnoreCase(expectedValue)
                }
            }

            else -> {
                // A nested JSONObject value is tested against its JSON text here.
                actualValue.toString().contains(expectedValue, ignoreCase = true)
            }
        }
    }

    /**
     * 正则匹配失败时返回 false，不让非法正则打断整次 group 匹配。
     */
    private fun matchesRegex(
        actualValue: Any,
        expectedValue: String,
    ): Boolean {
        return runCatching {
            // matches requires the whole value to match, not a substring, so "abc" is false
            // for pattern "b" and true for "a.*"; the pattern is compiled again on every
            // evaluation.
            Regex(expectedValue, setOf(RegexOption.IGNORE_CASE))
                .matches(actualValue.toString())
        }.onFailure { throwable ->
            debugLog {
                "matchesRegex failed: pattern=$expectedValue, error=${throwable.message}"
            }
        }.getOrDefault(false)
    }

    /**
     * 将 `[a,b,c]` 或 `a,b,c` 解析成候选值列表。
     */
    private fun parseExpectedCandidates(rawValue: String): List<String> {
        // Only text wrapped in brackets is read as a JSON array, with JSON null elements becoming
        // empty-string candidates. If that parse fails the list is empty, so IN is false and
        // NOT_IN is true for every value. Other text is split on commas with blank parts dropped,
        // so " a, ,b " gives [a, b].
        val normalized = rawValue.trim()
        return when {
            normalized.startsWith("[") && normalized.endsWith("]") -> {
                runCatching {
                    val array = JSONArray(normalized)
                    buildList {
                        for (index in 0 until array.length()) {
                            add(array.opt(index).unwrapJsonValue()?.toString().orEmpty())
                        }
                    }
                }.getOrElse { emptyList() }
            }

            else -> {
                normalized
                    .split(",")
                    .map(String::trim)
                    .filter(String::isNotEmpty)
            }
        }
    }

    /**
     * 优先按显式 path 精确读取，失败时再退化为叶子字段名归一化匹配。
     */
    private fun findAnalyticsValue(
        analytics: JSONObject,
        key: String,
    ): Any? {
        // Condition lookups always log their hit or miss; shouldLog lets the same search run
        // without logging.
        return findAnalyticsValueInternal(analytics, key, shouldLog = true)
    }

    /**
     * 真正执行字段查找，并通过 [shouldLog] 控制是否输出 miss/hit 日志。
     */
    private fun findAnalyticsValueInternal(
        analytics: JSONObject,
        key: String,
        shouldLog: Boolean,
    ): Any? {
        if (key.isBlank()) {
            if (shouldLog) {
                debugLog { "findAnalyticsValue miss: key is blank" }
            }
            return null
        }

        // 先按显式 path 精确访问，适合 data.userPropData.xxx 这类完整路径配置。
        val explicitPathValue = resolveByPath(analytics, key)
        // A path hit wins even if the same leaf name appears elsewhere in the snapshot; a path
        // that resolves to JSON null counts as a miss and falls through to the leaf search.
        if (explicitPathValue != null) {
            if (shouldLog) {
                debugLog { "findAnalyticsValue hit explicitPath: key=$key, value=${explicitPathValue.toLogValue()}" }
            }
            return explicitPathValue
        }

        // 如果 key 只有叶子字段名，则在整棵 JSON 中递归查找归一化后同名的字段。
        val leafKey = key.substringAfterLast('.')
        // Only the text after the last dot is kept, so a wrong prefix still finds the leaf
        // anywhere in the tree. Example: if no data field exists,
        // "data.userPropData.userAttrs.isNewUsers" misses by path, then searches for "isnewusers"
        // and can hit a field named is_new_users in any block.
        val normalizedLeafKey = normalizeKey(leafKey)
        return findByNormalizedLeafKey(analytics, normalizedLeafKey).also { leafMatchedValue ->
            if (shouldLog) {
                if (leafMatchedValue == null) {
                    debugLog {
                        "findAnalyticsValue miss: key=$key, leaf=$leafKey, normalized=$normalizedLeafKey, topKeys=${analytics.keysForLog()}"
                    }
                } else {
                    debugLog {
                        "findAnalyticsValue hit normalizedLeaf: key=$key, leaf=$leafKey, normalized=$normalizedLeafKey, value=${leafMatchedValue.toLogValue()}"
                    }
                }
            }
        }
    }

    /**
     * 按点路径访问 JSONObject/JSONArray，并在每一层使用归一化 key 做容错。
     */
    private fun resolveByPath(
        root: Any?,
        path: String,
    ): Any? {
        // Blank segments are dropped, so "a..b" and ".a.b" both walk a then b; a key without dots
        // is a one-segment path looked up in the top-level object.
        val segments =
            path
                .split('.')
                .filter(String::isNotBlank)
        if (segments.isEmpty()) {
            return null
        }

        var currentValue: Any? = root
        for (segment in segments) {
            // Reaching a scalar before the last segment, or a null or JSON null value at any step,
            // returns null.
            currentValue =
                when (currentValue) {
                    is JSONObject -> findByNormalizedKey(currentValue, segment)
                    is JSONArray -> {
                        // Inside an array, a segment must be an integer index, as in "items.0.id";
                        // a non-numeric segment or an out-of-range index ends the walk with null.
                        val index = segment.toIntOrNull() ?: return null
                        currentValue.opt(index).unwrapJsonValue()
                    }

                    else -> return null
                } ?: return null
        }
        return currentValue
    }

    /**
     * 递归查找第一个叶子字段名满足归一化规则的值。
     */
    private fun findByNormalizedLeafKey(
        node: Any?,
        normalizedKey: String,
    ): Any? {
        // The search is depth-first in keys() order, and each field name is tested before the
        // search descends into its value, so a deep match under an earlier field shadows a shallow
        // match in a later one. A matching name returns its value even when that value is an
        // object or an array. A JSON-null match stops the search within that object, but an
        // enclosing level continues with its remaining fields.
        return when (node) {
            is JSONObject -> {
                val fieldIterator = node.keys()
                while (fieldIterator.hasNext()) {
                    val fieldName = fieldIterator.next()
                    val fieldValue = node.opt(fieldName).unwrapJsonValue()
                    if (normalizeKey(fieldName) == normalizedKey) {
                        return fieldValue
                    }
                    findByNormalizedLeafKey(fieldValue, normalizedKey)?.let { return it }
                }
                null
            }

            is JSONArray -> {
                for (index in 0 until node.length()) {
                    val itemValue = node.opt(index).unwrapJsonValue()
                    findByNormalizedLeafKey(itemValue, normalizedKey)?.let { return it }
                }
                null
            }

            else -> {
                null
            }
        }
    }

    /**
     * 在单层 JSONObject 内按归一化 key 找值。
     */
    private fun findByNormalizedKey(
        jsonObject: JSONObject,
        expectedKey: String,
    ): Any? {
        // An exact key hit is tried first and avoids the scan. If the exact key holds JSON null,
        // the normalized scan runs and may return another field. Otherwise the first field in
        // keys() order whose normalized name matches is returned, even if its value is JSON null.
        jsonObject.opt(expectedKey).unwrapJsonValue()?.let { return it }

        val normalizedExpectedKey = normalizeKey(expectedKey)
        val fieldIterator = jsonObject.keys()
        while (fieldIterator.hasNext()) {
            val fieldName = fieldIterator.next()
            if (normalizeKey(fieldName) == normalizedExpectedKey) {
                return jsonObject.opt(fieldName).unwrapJsonValue()
            }
        }
        return null
    }

    /**
     * key 归一化规则：
     * - 小写
     * - 去掉下划线、连字符、空格
     * 因此以下字段可视为同名：
     * - `isNewUsers`
     * - `is_new_users`
     * - `is-new-users`
     * - `Is New Users`
     */
    private fun normalizeKey(key: String): String {
        // Kotlin's lowercase() is locale-invariant, and dots and other characters are kept.
        // Distinct fields can collide here: user_id and userId both become userid, and whichever
        // the search reaches first wins.
        return key.lowercase()
            .replace("_", "")
            .replace("-", "")
            .replace(" ", "")
    }

    /**
     * 统一常见比较符别名。
     */
    private fun normalizeOperator(operator: String): String {
        // Spaces become underscores before matching, so "not in" and "Not Contains" map to NOT_IN
        // and NOT_CONTAINS, and an empty op means EQ. Unknown operators are returned trimmed and
        // uppercased but without the space replacement, and compareValues then rejects them.
        return when (operator.trim().uppercase().replace(" ", "_")) {
            "", "EQ", "==", "=" -> "EQ"
            "NEQ", "NE", "!=", "<>" -> "NEQ"
            "GT", ">" -> "GT"
            "GTE", "GE", ">=" -> "GTE"
            "LT", "<" -> "LT"
            "LTE", "LE", "<=" -> "LTE"
            "CONTAINS" -> "CONTAINS"
            "NOT_CONTAINS" -> "NOT_CONTAINS"
            "IN" -> "IN"
            "NOT_IN", "NOT IN", "NIN" -> "NOT_IN"
            "REGEX" -> "REGEX"
            "EXISTS" -> "EXISTS"
            "NOT_EXISTS" -> "NOT_EXISTS"
            "NULL" -> "NULL"
            else -> operator.trim().uppercase()
        }
    }

    /**
     * 解析外部传入的分析数据 JSON。
     */
    private fun parseAnalyticsJson(analyticsJson: String?): JSONObject {
        // Null, blank and invalid text all produce an empty object, so lookups miss instead of the
        // whole resolution failing.
        return if (analyticsJson.isNullOrBlank()) {
            JSONObject()
        } else {
            runCatching { JSONObject(analyticsJson) }
                .onFailure { throwable ->
                    debugLog { "parseAnalyticsJson failed: ${throwable.message}" }
                }
                .getOrDefault(JSONObject())
        }
    }

    /**
     * 解析分析块 JSON 并直接合并到目标 JSONObject。
     */
    private fun mergeParsedJson(
        target: JSONObject,
        json: String?,
    ) {
        if (json.isNullOrBlank()) {
            return
        }

        // put replaces an existing key, so later blocks override earlier ones; JSONObject.NULL
        // values are copied as they are and are read as absent later.
        runCatching { JSONObject(json) }
            .onSuccess { parsed ->
                val fieldIterator = parsed.keys()
                while (fieldIterator.hasNext()) {
                    val fieldName = fieldIterator.next()
                    target.put(fieldName, parsed.opt(fieldName))
                }
            }
            .onFailure { throwable ->
                debugLog {
                    "mergeParsedJson failed: error=${throwable.message}"
                }
            }
    }

    /**
     * 兼容 `JSONObject.NULL` 与普通 null。
     */
    private fun Any?.unwrapJsonValue(): Any? {
        // Lookups call this on every opt result so that JSONObject.NULL, the sentinel for JSON
        // null, is handled the same way as a missing field.
        return if (this == null || this == JSONObject.NULL) {
            null
        } else {
            this
        }
    }

    /**
     * 兜底返回一个空配置，避免上层为空判断散落在多个地方。
     */
    private fun emptyConfig(): GriffinTEConfig {
        return GriffinTEConfig(
            version = null,
            defaultInsId = null,
            groups = emptyList(),
        )
    }

    /**
     * group 的日志固定采用 `insid + desc` 格式。
     */
    private fun GriffinTEGroup.toLogLabel(): String {
        return "insid=$insId, desc=${desc.orEmpty()}"
    }

    /**
     * 限制单次 key 列表长度，过大时补一个 total 信息。
     */
    private fun JSONObject.keysForLog(limit: Int = MAX_LOG_KEYS): String {
        // All keys are iterated so they can be counted, but only the first limit names are kept.
        // Example: with 100 keys and the default 80, the output lists 80 names followed by ", ...
        // total=100".
        val keys = mutableListOf<String>()
        var totalCount = 0
        val iterator = keys()
        while (iterator.hasNext()) {
            totalCount += 1
            val key = iterator.next()
            if (keys.size < limit) {
                keys += key
            }
        }
        val suffix = if (totalCount > limit) ", ... total=$totalCount" else ""
        return keys.joinToString(prefix = "[", postfix = "$suffix]")
    }

    /**
     * 统一把日志里的空值渲染为 `null`。
     */
    private fun Any?.toLogValue(): String {
        return this?.toString() ?: "null"
    }

    /**
     * IN/NOT_IN 需要按“任一候选值”匹配，而不是把整个出参当作一个字符串数组处理。
     */
    private fun Any.stringsEqualIgnoreCase(other: String): Boolean {
        // Only string forms are compared, so numeric formats must match as text: 3 matches "3",
        // but a value stored as 3.5 does not match "3.50".
        return toString().trim().equals(other.trim(), ignoreCase = true)
    }

    /**
     * 仅接受明确的布尔字面量，避免 `0/1`、`yes/no` 与其他自定义字符串被误判成布尔。
     */
    private fun String.toStrictBooleanOrNull(): Boolean? {
        // lowercase() makes "True" and "FALSE" valid; areEquivalent has already trimmed the input.
        return when (lowercase()) {
            "true" -> true
            "false" -> false
            else -> null
        }
    }

    /**
     * Lets tests drive the logging gate with an explicit debug flag, applying the same collector
     * and DGLog rules as debugLog.
     */
    internal fun debugLogForTest(
        isDebugLogEnabled: Boolean,
        messageProvider: () -> String,
    ) {
        val collector = debugLogCollectorForTest
        if (!isDebugLogEnabled && collector == null) {
            return
        }

        val message = messageProvider()
        collector?.invoke(message)
        if (isDebugLogEnabled) {
            DGLog.d(TAG, message)
        }
    }
}
