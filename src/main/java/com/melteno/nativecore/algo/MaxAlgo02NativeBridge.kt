/*
 * Exposes the native MaxAlgo-02 calculations (request probability, ad slot base probabilities,
 * failure-count adjustment and user profile update) to Kotlin and Java in two forms: each Result
 * method returns a MaxAlgo02CalculationResult, and its throwing counterpart unwraps it through
 * valueOrThrow. The first three calculations run through invokeNative. It first checks whether the
 * library load in the object's initializer failed, then calls the matching private external
 * function and enforces the status, code and detail protocol, and last hands a success to
 * decodeValue for length, finiteness and range checks. The user profile calculation instead
 * delegates to UserProfileNativeBridge and only maps its result and error codes. Each Failure
 * built by failure() is logged to Logcat before it is returned. The public external functions at
 * the end call native code directly and skip all of these checks.
 */
package com.melteno.nativecore.algo

import android.util.Log
import com.melteno.nativecore.NativeCoreLoader
import com.melteno.nativecore.userprofile.UserProfile
import com.melteno.nativecore.userprofile.UserProfileCalculationErrorCode
import com.melteno.nativecore.userprofile.UserProfileCalculationResult
import com.melteno.nativecore.userprofile.UserProfileNativeBridge
import kotlin.math.abs

/**
 * 将 userprofile 的 native 错误码逐项映射为 MaxAlgo02 错误码。
 */
internal fun UserProfileCalculationErrorCode.toMaxAlgo02ErrorCode(): MaxAlgo02ErrorCode =
    when (this) {
        // The when has no else branch, so it only compiles while it covers every
        // UserProfileCalculationErrorCode value; NATIVE_BRIDGE_FAILURE is renamed to
        // JNI_BRIDGE_FAILURE, and nothing maps to NONE or SIZE_MISMATCH.
        UserProfileCalculationErrorCode.INVALID_ARGUMENT -> MaxAlgo02ErrorCode.INVALID_ARGUMENT
        UserProfileCalculationErrorCode.NUMERIC_FAILURE -> MaxAlgo02ErrorCode.NUMERIC_FAILURE
        UserProfileCalculationErrorCode.NATIVE_BRIDGE_FAILURE -> MaxAlgo02ErrorCode.JNI_BRIDGE_FAILURE
        UserProfileCalculationErrorCode.UNEXPECTED -> MaxAlgo02ErrorCode.UNEXPECTED
    }

/**
 * MaxAlgo02 Native 值级桥接。
 *
 * 返回值统一为显式结果包装，Native 协议错误和 JNI 调用失败都会转换为可判定结果，
 * 同时把详情写入错误 Logcat。
 */
object MaxAlgo02NativeBridge {
    /** 算法错误日志 Tag。 */
    private const val LOG_TAG: String = "DGLog-MaxAlgo02Native"

    /**
     * These are the status values invokeNative accepts from NativeMaxAlgo02Result.status: success
     * continues to decoding, both non-success values end in a Failure, and any other number is a
     * protocol failure.
     */
    private const val STATUS_SUCCESS: Int = 0
    private const val STATUS_NATIVE_LEGACY_NON_SUCCESS: Int = 1
    private const val STATUS_FAILURE: Int = 2
    /**
     * Position of the single request probability in its one-element native values array.
     */
    private const val INDEX_SINGLE_VALUE = 0
    /**
     * Status label put into every log line written through failure().
     */
    private const val STATUS_NAME_FAILURE: String = "failure"

    /** Kotlin 层默认数值稳定项。 */
    private const val DEFAULT_EPSILON: Double = 1e-9

    /** 广告位底价默认上限。 */
    private const val DEFAULT_MAX_SLOT_FLOOR: Double = 120.0

    /** 概率数组浮点和容差。 */
    private const val PROBABILITY_SUM_TOLERANCE: Double = 1e-6

    /** 用户画像默认均值更新系数。 */
    private const val DEFAULT_PROFILE_ALPHA: Double = 0.08

    /** 请求概率单值返回 JNI 数组标准长度。 */
    private const val REQUEST_PROBABILITY_VALUE_SIZE: Int = 1

    /** Native 库加载失败导致 JNI 桥不可用时的诊断信息。 */
    private val nativeLoadFailure: Throwable? = try {
        // Evaluated once, when this object is first initialized; load errors are kept here instead
        // of escaping the initializer, and invokeNative turns a non-null value into
        // JNI_BRIDGE_FAILURE on every later call. The value never changes afterwards, so the
        // bridge does not retry the load.
        NativeCoreLoader.load()
        null
    } catch (error: LinkageError) {
        // LinkageError covers UnsatisfiedLinkError, raised when the library cannot be found or
        // linked; it is an Error, so the Exception branch alone would miss it.
        error
    } catch (error: Exception) {
        // Exceptions such as a SecurityException from System.loadLibrary are kept here.
        error
    }

    /**
     * 请求概率返回值入口。
     *
     * @param cacheMaxEcpm 缓存最高 eCPM，无缓存时传入 `0.0`。
     * @param userMean 用户 eCPM 均值。
     * @param lambda 用户水平请求概率系数。
     * @param beta 缓存冲激权重。
     * @return 请求概率 `Pq`。
     * @throws MaxAlgo02CalculationException Native 返回失败时抛出，包含错误码和错误详情。
     */
    @JvmStatic
    fun calculateRequestProbability(
        cacheMaxEcpm: Double,
        userMean: Double,
        lambda: Double,
        beta: Double,
        epsilon: Double = DEFAULT_EPSILON
    ): Double = calculateRequestProbabilityResult(
        cacheMaxEcpm = cacheMaxEcpm,
        userMean = userMean,
        lambda = lambda,
        beta = beta,
        epsilon = epsilon
    ).valueOrThrow()

    /**
     * 请求概率 Native 结果包装入口。
     *
     * @param cacheMaxEcpm 缓存最高 eCPM，无缓存时传入 `0.0`。
     * @param userMean 用户 eCPM 均值。
     * @param lambda 用户水平请求概率系数。
     * @param beta 缓存冲激权重。
     * @return 成功时包含请求概率，失败时包含错误码和错误详情。
     */
    @JvmStatic
    @JvmOverloads
    fun calculateRequestProbabilityResult(
        cacheMaxEcpm: Double,
        userMean: Double,
        lambda: Double,
        beta: Double,
        epsilon: Double = DEFAULT_EPSILON
    ): MaxAlgo02CalculationResult<Double> {
        // @JvmOverloads gives Java callers an overload without epsilon; the throwing
        // calculateRequestProbability lacks it, so from Java it needs all five arguments. The same
        // holds for the other Result and throwing pairs.
        val algorithm: MaxAlgo02Algorithm = MaxAlgo02Algorithm.REQUEST_PROBABILITY
        // An expected size of 1 means decodeValue rejects any other length before the decoder
        // reads values[0], so the decoder cannot index out of bounds.
        return invokeNative(
            algorithm = algorithm,
            expectedValueSize = REQUEST_PROBABILITY_VALUE_SIZE,
            nativeCall = {
                nativeCalculateRequestProbabilityResult(
                    cacheMaxEcpm = cacheMaxEcpm,
                    userMean = userMean,
                    lambda = lambda,
                    beta = beta,
                    epsilon = epsilon
                )
            },
            valueDecoder = { values -> values[INDEX_SINGLE_VALUE] },
            valueValidator = { value ->
                if (value in 0.0..1.0) {
                    // A null from the validator accepts the value, and a string rejects it as a
                    // protocol failure; the range is closed, so 0.0 and 1.0 pass while 1.0000001
                    // fails.
                    null
                } else {
                    "请求概率不在 [0, 1]"
                }
            }
        )
    }

    /**
     * 广告位或底价的基础抽选概率入口。
     *
     * @param slotFloors 广告位或底价。
     * @param cacheMaxEcpm 缓存最高 eCPM。
     * @param userMean 用户 eCPM 均值。
     * @param logMean 用户 eCPM 对数均值。
     * @param logStandardDeviation 用户 eCPM 对数标准差。
     * @param omega 缓存补偿系数。
     * @param alpha 底价内部位置权重系数。
     * @param lambda 用户水平请求概率系数。
     * @param beta 缓存冲激权重。
     * @param maxFloor 广告位底价默认上限。
     * @return 与输入长度一致的基础抽选概率数组。
     * @throws MaxAlgo02CalculationException Native 返回失败时抛出。
     */
    @JvmStatic
    fun calculateAdSlotBaseProbabilities(
        slotFloors: DoubleArray,
        cacheMaxEcpm: Double,
        userMean: Double,
        logMean: Double,
        logStandardDeviation: Double,
        omega: Double,
        alpha: Double,
        lambda: Double,
        beta: Double,
        maxFloor: Double = DEFAULT_MAX_SLOT_FLOOR,
        epsilon: Double = DEFAULT_EPSILON
    ): DoubleArray = calculateAdSlotBaseProbabilitiesResult(
        slotFloors = slotFloors,
        cacheMaxEcpm = cacheMaxEcpm,
        userMean = userMean,
        logMean = logMean,
        logStandardDeviation = logStandardDeviation,
        omega = omega,
        alpha = alpha,
        lambda = lambda,
        beta = beta,
        maxFloor = maxFloor,
        epsilon = epsilon
    ).valueOrThrow()

    /**
     * 广告位或底价基础抽选概率 Native 结果包装入口。
     *
     * @param slotFloors 广告位或底价。
     * @param cacheMaxEcpm 缓存最高 eCPM。
     * @param userMean 用户 eCPM 均值。
     * @param logMean 用户 eCPM 对数均值。
     * @param logStandardDeviation 用户 eCPM 对数标准差。
     * @param omega 缓存补偿系数。
     * @param alpha 底价内部位置权重系数。
     * @param lambda 用户水平请求概率系数。
     * @param beta 缓存冲激权重。
     * @param maxFloor 广告位底价默认上限。
     * @return 成功时包含基础抽选概率数组，失败时包含错误码和错误详情。
     */
    @JvmStatic
    @JvmOverloads
    fun calculateAdSlotBaseProbabilitiesResult(
        slotFloors: DoubleArray,
        cacheMaxEcpm: Double,
        userMean: Double,
        logMean: Double,
        logStandardDeviation: Double,
        omega: Double,
        alpha: Double,
        lambda: Double,
        beta: Double,
        maxFloor: Double = DEFAULT_MAX_SLOT_FLOOR,
        epsilon: Double = DEFAULT_EPSILON
    ): MaxAlgo02CalculationResult<DoubleArray> {
        val algorithm: MaxAlgo02Algorithm = MaxAlgo02Algorithm.AD_SLOT_WEIGHT
        // One probability per slot floor is required. An empty slotFloors gives an expected size
        // of 0, which passes the length check but then fails validateProbabilityDistribution as an
        // empty array.
        val expectedSize: Int = slotFloors.size
        // The identity decoder hands back the native values array itself, which must then be a
        // distribution: each entry in [0, 1] and the entries summing to 1 within 1e-6.
        return invokeNative(
            algorithm = algorithm,
            expectedValueSize = expectedSize,
            nativeCall = {
                nativeCalculateAdSlotBaseProbabilitiesResult(
                    slotFloors = slotFloors,
                    cacheMaxEcpm = cacheMaxEcpm,
                    userMean = userMean,
                    logMean = logMean,
                    logStandardDeviation = logStandardDeviation,
                    omega = omega,
                    alpha = alpha,
                    lambda = lambda,
                    beta = beta,
                    maxFloor = maxFloor,
                    epsilon = epsilon
                )
            },
            valueDecoder = { values -> values },
            valueValidator = { values -> validateProbabilityDistribution(values) }
        )
    }

    /**
     * 叠加失败次数权重并返回最终抽选概率。
     *
     * @param baseProbabilities 广告位基础抽选概率。
     * @param failCounts 各广告位失败次数。
     * @param stageSizes 各广告位外部分段大小。
     * @param maxStages 各广告位最大分段数。
     * @param minProbe 底价抖动下限。
     * @param transitionMatrix 右移/左移概率矩阵。
     * @return 与 `baseProbabilities` 长度一致的最终抽选概率。
     * @throws MaxAlgo02CalculationException Native 返回失败时抛出。
     */
    @JvmStatic
    fun adjustProbabilitiesByFailureCounts(
        baseProbabilities: DoubleArray,
        failCounts: IntArray,
        stageSizes: IntArray,
        maxStages: IntArray,
        minProbe: Double,
        transitionMatrix: DoubleArray,
        epsilon: Double = DEFAULT_EPSILON
    ): DoubleArray = adjustProbabilitiesByFailureCountsResult(
        baseProbabilities = baseProbabilities,
        failCounts = failCounts,
        stageSizes = stageSizes,
        maxStages = maxStages,
        minProbe = minProbe,
        transitionMatrix = transitionMatrix,
        epsilon = epsilon
    ).valueOrThrow()

    /**
     * 叠加失败次数权重 Native 结果包装入口。
     *
     * @param baseProbabilities 广告位基础抽选概率。
     * @param failCounts 各广告位失败次数。
     * @param stageSizes 各广告位外部分段大小。
     * @param maxStages 各广告位最大分段数。
     * @param minProbe 底价抖动下限。
     * @param transitionMatrix 右移/左移概率矩阵。
     * @return 成功时包含最终抽选概率数组，失败时包含错误码和错误详情。
     */
    @JvmStatic
    @JvmOverloads
    fun adjustProbabilitiesByFailureCountsResult(
        baseProbabilities: DoubleArray,
        failCounts: IntArray,
        stageSizes: IntArray,
        maxStages: IntArray,
        minProbe: Double,
        transitionMatrix: DoubleArray,
        epsilon: Double = DEFAULT_EPSILON
    ): MaxAlgo02CalculationResult<DoubleArray> {
        val algorithm: MaxAlgo02Algorithm = MaxAlgo02Algorithm.FAILURE_WEIGHT
        // Only the output length is tied to an input, baseProbabilities; the sizes of failCounts,
        // stageSizes, maxStages and transitionMatrix are not compared on this side.
        val expectedSize: Int = baseProbabilities.size
        return invokeNative(
            algorithm = algorithm,
            expectedValueSize = expectedSize,
            nativeCall = {
                nativeAdjustProbabilitiesByFailureCountsResult(
                    baseProbabilities = baseProbabilities,
                    failCounts = failCounts,
                    stageSizes = stageSizes,
                    maxStages = maxStages,
                    minProbe = minProbe,
                    transitionMatrix = transitionMatrix,
                    epsilon = epsilon
                )
            },
            valueDecoder = { values -> values },
            valueValidator = { values -> validateProbabilityDistribution(values) }
        )
    }

    /**
     * 更新用户 eCPM 画像。
     *
     * @param cachedEcpm 本次缓存 eCPM。
     * @param previousMean 更新前用户 eCPM 均值。
     * @param previousLogMean 更新前用户 eCPM 对数均值；无历史时传入 `null`。
     * @param previousLogVariance 更新前用户 eCPM 对数方差。
     * @param meanAlpha eCPM 均值滑动平均系数。
     * @param logAlpha eCPM 对数均值和方差滑动平均系数。
     * @return 更新后的用户 eCPM 均值、对数均值、对数方差、对数正态均值和标准差。
     * @throws MaxAlgo02CalculationException Native 返回失败时抛出。
     */
    @JvmStatic
    fun updateUserProfile(
        cachedEcpm: Double,
        previousMean: Double,
        previousLogMean: Double?,
        previousLogVariance: Double,
        meanAlpha: Double = DEFAULT_PROFILE_ALPHA,
        logAlpha: Double = DEFAULT_PROFILE_ALPHA,
        epsilon: Double = DEFAULT_EPSILON
    ): MaxAlgo02UserProfile = updateUserProfileResult(
        cachedEcpm = cachedEcpm,
        previousMean = previousMean,
        previousLogMean = previousLogMean,
        previousLogVariance = previousLogVariance,
        meanAlpha = meanAlpha,
        logAlpha = logAlpha,
        epsilon = epsilon
    ).valueOrThrow()

    /**
     * 用户 eCPM 画像更新 Native 结果包装入口。
     *
     * @param cachedEcpm 本次缓存 eCPM。
     * @param previousMean 更新前用户 eCPM 均值。
     * @param previousLogMean 更新前用户 eCPM 对数均值；无历史时传入 `null`。
     * @param previousLogVariance 更新前用户 eCPM 对数方差。
     * @param meanAlpha eCPM 均值滑动平均系数。
     * @param logAlpha eCPM 对数均值和方差滑动平均系数。
     * @return 成功时包含更新后的用户画像，失败时包含错误码和错误详情。
     */
    @JvmStatic
    @JvmOverloads
    fun updateUserProfileResult(
        cachedEcpm: Double,
        previousMean: Double,
        previousLogMean: Double?,
        previousLogVariance: Double,
        meanAlpha: Double = DEFAULT_PROFILE_ALPHA,
        logAlpha: Double = DEFAULT_PROFILE_ALPHA,
        epsilon: Double = DEFAULT_EPSILON
    ): MaxAlgo02CalculationResult<MaxAlgo02UserProfile> {
        // This path does not use invokeNative: UserProfileNativeBridge makes the native call, and
        // this method only converts its result. Failures keep the delegate's detail and are tagged
        // USER_PROFILE, but they skip failure(), so this object writes no log line for them.
        return when (
            val result: UserProfileCalculationResult<UserProfile> = UserProfileNativeBridge.updateResult(
                cachedEcpm = cachedEcpm,
                previousMean = previousMean,
                previousLogMean = previousLogMean,
                previousLogVariance = previousLogVariance,
                meanAlpha = meanAlpha,
                logAlpha = logAlpha,
                epsilon = epsilon
            )
        ) {
            is UserProfileCalculationResult.Success -> {
                val profile: UserProfile = result.value
                // requireNotNull throws IllegalArgumentException when the updated profile has no
                // logMean, so this Result variant can still throw instead of returning a Failure;
                // the other four fields are copied as they are.
                MaxAlgo02CalculationResult.Success(
                    MaxAlgo02UserProfile(
                        mean = profile.mean,
                        logMean = requireNotNull(profile.logMean) { "更新后的用户画像必须包含 logMean" },
                        logVariance = profile.logVariance,
                        logNormalMean = profile.logNormalMean,
                        logStandardDeviation = profile.logStandardDeviation
                    )
                )
            }

            is UserProfileCalculationResult.Failure -> MaxAlgo02CalculationResult.Failure(
                issue = MaxAlgo02CalculationIssue(
                    algorithm = MaxAlgo02Algorithm.USER_PROFILE,
                    code = result.issue.code.toMaxAlgo02ErrorCode(),
                    detail = result.issue.detail
                )
            )
        }
    }

    /**
     * 更新用户 eCPM 画像并返回平铺数组。
     *
     * 返回顺序为 `mean`、`logMean`、`logVariance`、`logNormalMean`、`logStandardDeviation`。
     */
    @JvmStatic
    fun updateUserProfileValues(
        cachedEcpm: Double,
        previousMean: Double,
        previousLogMean: Double?,
        previousLogVariance: Double,
        meanAlpha: Double,
        logAlpha: Double,
        epsilon: Double
    ): DoubleArray {
        // Goes through the throwing variant, so a failure leaves as MaxAlgo02CalculationException
        // rather than as a result; unlike in updateUserProfile, every parameter here must be
        // passed explicitly.
        val profile: MaxAlgo02UserProfile = updateUserProfile(
            cachedEcpm = cachedEcpm,
            previousMean = previousMean,
            previousLogMean = previousLogMean,
            previousLogVariance = previousLogVariance,
            meanAlpha = meanAlpha,
            logAlpha = logAlpha,
            epsilon = epsilon
        )
        // The array always has five entries in the documented order, since every
        // MaxAlgo02UserProfile field is a non-null Double.
        return doubleArrayOf(
            profile.mean,
            profile.logMean,
            profile.logVariance,
            profile.logNormalMean,
            profile.logStandardDeviation
        )
    }

    /**
     * 执行 Native 调用，校验状态协议并返回结构化结果。
     */
    private inline fun <T> invokeNative(
        algorithm: MaxAlgo02Algorithm,
        expectedValueSize: Int,
        nativeCall: () -> NativeMaxAlgo02Result?,
        valueDecoder: (DoubleArray) -> T,
        valueValidator: (T) -> String?
    ): MaxAlgo02CalculationResult<T> {
        // A failed library load makes every calculation return JNI_BRIDGE_FAILURE without calling
        // native code; the detail uses the throwable's message, or its simple class name when the
        // message is null.
        if (nativeLoadFailure != null) {
            return failure(
                algorithm = algorithm,
                code = MaxAlgo02ErrorCode.JNI_BRIDGE_FAILURE,
                detail = "Native 库加载失败: ${nativeLoadFailure.message ?: nativeLoadFailure.javaClass.simpleName}"
            )
        }
        // LinkageError (for example UnsatisfiedLinkError when a native symbol is missing) and any
        // Exception both become JNI_BRIDGE_FAILURE with the same detail prefix; other Errors such
        // as OutOfMemoryError are not caught and reach the caller.
        val nativeResult: NativeMaxAlgo02Result? = try {
            nativeCall()
        } catch (error: LinkageError) {
            return failure(
                algorithm = algorithm,
                code = MaxAlgo02ErrorCode.JNI_BRIDGE_FAILURE,
                detail = "JNI 调用失败: ${error.message ?: error.javaClass.simpleName}"
            )
        } catch (error: Exception) {
            return failure(
                algorithm = algorithm,
                code = MaxAlgo02ErrorCode.JNI_BRIDGE_FAILURE,
                detail = "JNI 调用失败: ${error.message ?: error.javaClass.simpleName}"
            )
        }
        // A null object from JNI is reported as a bridge failure before any of its fields is read.
        if (nativeResult == null) {
            return failure(algorithm, MaxAlgo02ErrorCode.JNI_BRIDGE_FAILURE, "JNI 返回空结果")
        }
        // The code is mapped before the status is examined, so an unmapped integer fails whatever
        // the status is; for example, code 9 matches no entry, so fromNative returns null and the
        // elvis returns a protocol failure.
        val code: MaxAlgo02ErrorCode = MaxAlgo02ErrorCode.fromNative(nativeResult.code)
            ?: return protocolFailure(algorithm, "未知 Native 错误码: ${nativeResult.code}")
        val detail: String? = nativeResult.detail
        // Protocol rules: success needs code NONE and a null or blank detail, while both
        // non-success statuses need a non-NONE code and a non-blank detail. Only the success
        // branch falls out of the when; all others return.
        when (nativeResult.status) {
            STATUS_SUCCESS -> {
                if (code != MaxAlgo02ErrorCode.NONE) {
                    return protocolFailure(algorithm, "Success 状态携带了错误码: ${code.name}")
                }
                if (!detail.isNullOrBlank()) {
                    return protocolFailure(algorithm, "Success 状态不应携带问题详情")
                }
            }

            // Status 1 ends in a Failure carrying the native code and detail unchanged; its values
            // array is not looked at.
            STATUS_NATIVE_LEGACY_NON_SUCCESS -> {
                if (code == MaxAlgo02ErrorCode.NONE) {
                    return protocolFailure(algorithm, "Native 非成功状态缺少错误码")
                }
                if (detail.isNullOrBlank()) {
                    return protocolFailure(algorithm, "Native 非成功状态缺少问题详情")
                }
                return failure(algorithm, code, detail)
            }

            // Status 2 also requires an empty values array; for example, a failure with 3 values
            // becomes a protocol failure reporting length 3, and the native code is replaced by
            // JNI_BRIDGE_FAILURE.
            STATUS_FAILURE -> {
                if (code == MaxAlgo02ErrorCode.NONE) {
                    return protocolFailure(algorithm, "Failure 状态缺少错误码")
                }
                if (detail.isNullOrBlank()) {
                    return protocolFailure(algorithm, "Failure 状态缺少问题详情")
                }
                if (nativeResult.values.size != 0) {
                    return protocolFailure(algorithm, "Failure 状态不应携带结果，实际长度=${nativeResult.values.size}")
                }
                return failure(algorithm, code, detail)
            }

            else -> return protocolFailure(algorithm, "未知 Native 状态: ${nativeResult.status}")
        }
        // Reached only for STATUS_SUCCESS with code NONE and a null or blank detail.
        return decodeValue(
            algorithm = algorithm,
            expectedValueSize = expectedValueSize,
            nativeResult = nativeResult,
            valueDecoder = valueDecoder,
            valueValidator = valueValidator
        )
    }

    /**
     * 解码 Native 数组结果。
     */
    private inline fun <T> decodeValue(
        algorithm: MaxAlgo02Algorithm,
        expectedValueSize: Int,
        nativeResult: NativeMaxAlgo02Result,
        valueDecoder: (DoubleArray) -> T,
        valueValidator: (T) -> String?
    ): MaxAlgo02CalculationResult<T> {
        // Length is checked first, so the decoder may index freely; the expected size is 1 for
        // request probability and the input array length for the other two calculations.
        if (nativeResult.values.size != expectedValueSize) {
            return protocolFailure(
                algorithm,
                "Native 结果长度错误，expected=$expectedValueSize, actual=${nativeResult.values.size}"
            )
        }
        // The return inside forEach leaves decodeValue directly, which works because forEach is
        // inline; a single NaN or infinity anywhere rejects the whole result.
        nativeResult.values.forEach { value ->
            if (value.isInfinite() || value.isNaN()) {
                return protocolFailure(algorithm, "Native 结果包含非有限数值")
            }
        }
        // Exceptions thrown by the decoder become protocol failures; Errors are not caught here.
        val decoded: T = try {
            valueDecoder(nativeResult.values)
        } catch (error: Exception) {
            return protocolFailure(algorithm, "Native 结果转换失败: ${error.message ?: error.javaClass.simpleName}")
        }
        // A non-null message from the validator becomes a protocol failure with a
        // business-validation prefix; null lets the decoded value through as Success.
        valueValidator(decoded)?.let { detail ->
            return protocolFailure(algorithm, "Native 结果业务校验失败: $detail")
        }
        return MaxAlgo02CalculationResult.Success(decoded)
    }

    /**
     * Builds every Failure that invokeNative and decodeValue return: a null detail becomes an
     * empty string, and the issue is logged before it is returned, so each failing call writes one
     * error log line.
     */
    private fun <T> failure(
        algorithm: MaxAlgo02Algorithm,
        code: MaxAlgo02ErrorCode,
        detail: String?
    ): MaxAlgo02CalculationResult<T> {
        val issue = MaxAlgo02CalculationIssue(
            algorithm = algorithm,
            code = code,
            detail = detail.orEmpty()
        )
        logIssue(issue, STATUS_NAME_FAILURE)
        return MaxAlgo02CalculationResult.Failure(issue)
    }

    /**
     * Protocol violations all carry JNI_BRIDGE_FAILURE, so callers cannot tell them apart from
     * load or call errors by code alone; only the detail differs.
     */
    private fun <T> protocolFailure(
        algorithm: MaxAlgo02Algorithm,
        detail: String?
    ): MaxAlgo02CalculationResult<T> {
        return failure(algorithm, MaxAlgo02ErrorCode.JNI_BRIDGE_FAILURE, detail)
    }

    /**
     * 将结构化结果转换为兼容返回值。
     *
     * 失败时通过异常暴露问题。
     */
    private fun <T> MaxAlgo02CalculationResult<T>.valueOrThrow(): T {
        // Every throwing public wrapper ends here; a Failure becomes a
        // MaxAlgo02CalculationException holding the same issue.
        return when (this) {
            is MaxAlgo02CalculationResult.Success -> value
            is MaxAlgo02CalculationResult.Failure -> throw MaxAlgo02CalculationException(issue)
        }
    }

    /**
     * Logged at error level under LOG_TAG; as called from failure(), the status is always the
     * string failure.
     */
    private fun logIssue(issue: MaxAlgo02CalculationIssue, status: String) {
        Log.e(
            LOG_TAG,
            "严重问题:algorithm=${issue.algorithm.logName}, status=$status, " +
                "code=${issue.code.name}, detail=${issue.detail}"
        )
    }

    private fun validateProbabilityDistribution(probabilities: DoubleArray): String? {
        // The checks run in order: non-empty, each entry in [0, 1], then the sum; the first rule
        // that fails supplies the message.
        if (probabilities.isEmpty()) {
            return "概率数组不能为空"
        }
        // NaN would also fail this range test, but decodeValue has already rejected non-finite
        // values.
        if (probabilities.any { probability -> probability !in 0.0..1.0 }) {
            return "概率数组包含 [0, 1] 之外的数值"
        }
        val probabilitySum: Double = probabilities.sum()
        // Example: [0.5, 0.5000005] sums to about 1.0000005, which is 5e-7 from 1, and passes;
        // [0.5, 0.6] sums to 1.1 and fails with the actual sum in the detail.
        if (abs(probabilitySum - 1.0) > PROBABILITY_SUM_TOLERANCE) {
            return "概率和必须约等于 1，actual=$probabilitySum"
        }
        return null
    }

    /** 直接返回 Native 计算的最终抽选概率数组。 */
    @JvmStatic
    external fun adjustProbabilitiesByFailureCountsValues(
        baseProbabilities: DoubleArray,
        failCounts: IntArray,
        stageSizes: IntArray,
        maxStages: IntArray,
        minProbe: Double,
        transitionMatrix: DoubleArray,
        epsilon: Double
    ): DoubleArray

    /** 以 JSON 字符串调用 Native 计算入口。 */
    @JvmStatic
    external fun calculate(inputJson: String): String

    /** 直接返回 Native 计算的基础抽选概率数组。 */
    @JvmStatic
    external fun calculateAdSlotBaseProbabilitiesValues(
        slotFloors: DoubleArray,
        cacheMaxEcpm: Double,
        userMean: Double,
        logMean: Double,
        logStandardDeviation: Double,
        omega: Double,
        alpha: Double,
        lambda: Double,
        beta: Double,
        maxFloor: Double,
        epsilon: Double
    ): DoubleArray

    /** 直接返回 Native 计算的请求概率。 */
    @JvmStatic
    external fun calculateRequestProbabilityValue(
        cacheMaxEcpm: Double,
        userMean: Double,
        lambda: Double,
        beta: Double,
        epsilon: Double
    ): Double

    /**
     * These private functions are reached only through invokeNative and its checks. The public
     * external functions above call native code directly and bypass the load check, the status
     * protocol and validation, so after a failed load they throw UnsatisfiedLinkError instead of
     * returning a Failure.
     */
    @JvmStatic
    private external fun nativeCalculateRequestProbabilityResult(
        cacheMaxEcpm: Double,
        userMean: Double,
        lambda: Double,
        beta: Double,
        epsilon: Double
    ): NativeMaxAlgo02Result?

    @JvmStatic
    private external fun nativeCalculateAdSlotBaseProbabilitiesResult(
        slotFloors: DoubleArray,
        cacheMaxEcpm: Double,
        userMean: Double,
        logMean: Double,
        logStandardDeviation: Double,
        omega: Double,
        alpha: Double,
        lambda: Double,
        beta: Double,
        maxFloor: Double,
        epsilon: Double
    ): NativeMaxAlgo02Result?

    @JvmStatic
    private external fun nativeAdjustProbabilitiesByFailureCountsResult(
        baseProbabilities: DoubleArray,
        failCounts: IntArray,
        stageSizes: IntArray,
        maxStages: IntArray,
        minProbe: Double,
        transitionMatrix: DoubleArray,
        epsilon: Double
    ): NativeMaxAlgo02Result?
}
