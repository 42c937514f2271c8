/*
 * Builds a UserProfileConfig for each supported ad type from an optional global JSON object,
 * checking each field on its own. parse walks the supported list, finds each ad type's sub-object,
 * and runs every field through a typed checker that falls back to that field's default on a
 * wrong-typed or out-of-range value. All checkers append to one shared error list, so a bad field
 * never stops the rest. The caller gets usable configs and every message together.
 */
package com.melteno.googlead.common.userprofile

import com.melteno.googlead.common.model.DGAdType
import com.melteno.nativecore.userprofile.UserProfileNativeBridge
import org.json.JSONObject
import kotlin.math.roundToLong

internal class UserProfileConfigParser {
    fun parse(
        globalConfig: JSONObject?,
    ): UserProfileConfigParseResult {
        val errors = mutableListOf<String>()
        // A linked map keeps the entries in SUPPORTED_AD_TYPES order.
        val configs = linkedMapOf<DGAdType, UserProfileConfig>()

        SUPPORTED_AD_TYPES.forEach { (adType, configKey) ->
            configs[adType] = parseAdTypeConfig(globalConfig, configKey, errors)
        }

        return UserProfileConfigParseResult(configs = configs, errors = errors)
    }

    private fun parseAdTypeConfig(
        globalConfig: JSONObject?,
        adTypeKey: String,
        errors: MutableList<String>,
    ): UserProfileConfig {
        val defaultConfig = UserProfileConfig()
        // A missing config or a missing section for this ad type is not an error: all defaults
        // apply silently.
        if (globalConfig == null || !globalConfig.has(adTypeKey)) {
            return defaultConfig
        }

        val adTypeConfig = globalConfig.opt(adTypeKey)
        // A value that is present but not an object, including JSON null, is reported and falls
        // back to all defaults.
        if (adTypeConfig !is JSONObject) {
            errors += "$KEY_GLOBAL_CONFIG.$adTypeKey 必须是对象"
            return defaultConfig
        }

        // Error paths read like globalConfig.rewardVideo.alpha_1.
        val configPath = "$KEY_GLOBAL_CONFIG.$adTypeKey"

        return UserProfileConfig(
            earlyStageStrategy =
                adTypeConfig.positiveDouble(
                    key = KEY_EARLY_STAGE_STRATEGY,
                    defaultValue = defaultConfig.earlyStageStrategy,
                    path = configPath,
                    errors = errors,
                    minimum = UserProfileNativeBridge.DEFAULT_EPSILON,
                    maximum = UserProfileNativeBridge.MAX_SUPPORTED_MEAN,
                ),
            earlyStageHistoryCountThreshold =
                adTypeConfig.nonNegativeInt(
                    key = KEY_EARLY_STAGE_HISTORY_COUNT_THRESHOLD,
                    defaultValue = defaultConfig.earlyStageHistoryCountThreshold,
                    path = configPath,
                    errors = errors,
                ),
            higherEcpmUpdateAlpha =
                adTypeConfig.probabilityInRange(
                    key = KEY_HIGHER_ECPM_UPDATE_ALPHA,
                    defaultValue = defaultConfig.higherEcpmUpdateAlpha,
                    path = configPath,
                    errors = errors,
                    minimum = MIN_ALGORITHM_ALPHA,
                    maximum = MAX_ALGORITHM_ALPHA,
                ),
            lowerEcpmUpdateAlpha =
                adTypeConfig.probabilityInRange(
                    key = KEY_LOWER_ECPM_UPDATE_ALPHA,
                    defaultValue = defaultConfig.lowerEcpmUpdateAlpha,
                    path = configPath,
                    errors = errors,
                    minimum = MIN_ALGORITHM_ALPHA,
                    maximum = MAX_ALGORITHM_ALPHA,
                ),
            alpha1 =
                adTypeConfig.probabilityInRange(
                    key = KEY_ALPHA_1,
                    defaultValue = defaultConfig.alpha1,
                    path = configPath,
                    errors = errors,
                    minimum = MIN_ALGORITHM_ALPHA,
                    maximum = MAX_ALGORITHM_ALPHA,
                ),
        )
    }

    private fun JSONObject.nonNegativeInt(
        key: String,
        defaultValue: Int,
        path: String,
        errors: MutableList<String>,
    ): Int {
        // An absent or null key keeps the default with no error; only values that are present are
        // validated.
        val value = optExistingValue(key) ?: return defaultValue
        val result = value.toIntExactlyOrNull()
        // Negative whole numbers are rejected too, so 0 is the smallest threshold accepted.
        if (result == null || result < 0) {
            errors += "$path.$key 必须是非负整数"
            return defaultValue
        }
        return result
    }

    private fun JSONObject.probabilityInRange(
        key: String,
        defaultValue: Double,
        path: String,
        errors: MutableList<String>,
        minimum: Double,
        maximum: Double,
    ): Double {
        val value = optExistingValue(key) ?: return defaultValue
        val result = value.toFiniteDoubleOrNull()
        // Bounds are inclusive: with 0.01..0.99, 0.01 passes, but 1.0 is reported and replaced by
        // the default.
        if (result == null || result !in minimum..maximum) {
            errors += "$path.$key 必须位于 [$minimum, $maximum]"
            return defaultValue
        }
        return result
    }

    private fun JSONObject.positiveDouble(
        key: String,
        defaultValue: Double,
        path: String,
        errors: MutableList<String>,
        minimum: Double,
        maximum: Double? = null,
    ): Double {
        val value = optExistingValue(key) ?: return defaultValue
        val result = value.toFiniteDoubleOrNull()
        // A value equal to minimum is accepted; smaller, non-numeric or non-finite values are
        // rejected.
        if (result == null || result < minimum) {
            errors += "$path.$key 必须是 [$minimum, ${maximum ?: "正无穷"}] 内有限数值"
            return defaultValue
        }
        // The upper bound is checked only when one is given.
        if (maximum != null && result > maximum) {
            errors += "$path.$key 必须不大于 $maximum"
            return defaultValue
        }
        return result
    }

    private fun JSONObject.optExistingValue(key: String): Any? {
        if (!has(key)) return null
        val value = opt(key)
        // opt returns the JSONObject.NULL sentinel for an explicit null; mapping it to null here
        // makes it count as absent.
        return if (value == JSONObject.NULL) null else value
    }

    private fun Any?.toFiniteDoubleOrNull(): Double? {
        // Strings are not converted: "15" is not a Number, so it gives null.
        val value = (this as? Number)?.toDouble() ?: return null
        // NaN and infinities count as invalid.
        return value.takeIf { !it.isInfinite() && !it.isNaN() }
    }

    private fun Any?.toIntExactlyOrNull(): Int? {
        val doubleValue = toFiniteDoubleOrNull() ?: return null
        // Accepts only whole numbers within Int range. 15.0 rounds to 15 and matches; 15.5 rounds
        // to 16 and fails; 3.0E10 is outside Int range and fails.
        val longValue = doubleValue.roundToLong()
        return longValue.toInt().takeIf {
            doubleValue == longValue.toDouble() && longValue in Int.MIN_VALUE.toLong()..Int.MAX_VALUE.toLong()
        }
    }

    private companion object {
        const val KEY_GLOBAL_CONFIG = "globalConfig"
        const val KEY_EARLY_STAGE_HISTORY_COUNT_THRESHOLD = "early_stage_history_count_threshold"
        const val KEY_EARLY_STAGE_STRATEGY = "early_stage_strategy"
        const val KEY_HIGHER_ECPM_UPDATE_ALPHA = "higher_ecpm_update_alpha"
        const val KEY_LOWER_ECPM_UPDATE_ALPHA = "lower_ecpm_update_alpha"
        const val KEY_ALPHA_1 = "alpha_1"
        /**
         * These inclusive bounds are shared by all three alpha fields.
         */
        const val MIN_ALGORITHM_ALPHA = 0.01
        const val MAX_ALGORITHM_ALPHA = 0.99
        /**
         * Pairs each ad type with its section key in the config JSON; an ad type not listed here
         * gets no entry in the result map.
         */
        val SUPPORTED_AD_TYPES =
            listOf(
                DGAdType.RewardedVideo to "rewardVideo",
                DGAdType.Interstitial to "fullscreen",
            )
    }
}
