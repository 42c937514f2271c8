/*
 * Runs the native user-profile update and checks persisted profiles, returning a Result in place
 * of throwing. The native library is loaded once, when the object initializes. updateResult passes
 * the previous state to the JNI entry and decodes its structured reply, while restoreResult checks
 * stored values without calling native code. Decoding holds the reply to a fixed contract: a
 * status, a code, a detail and a three-element value array ordered mean, logMean, logVariance. Any
 * mismatch becomes NATIVE_BRIDGE_FAILURE. Failures built through failure() are logged at error
 * level before they are returned.
 */
package com.melteno.nativecore.userprofile

import android.util.Log

import com.melteno.nativecore.NativeCoreLoader

/**
 * 封装 Native 用户画像 no-throw 桥接逻辑。
 * 使用意图:统一执行默认/自定义参数校验、JNI 调用、Native 结果解析与错误映射,避免上层再次解析 mean/logMean/logVariance 数组。
 */
object UserProfileNativeBridge {
    /**
     * These defaults fill updateResult's optional alpha and epsilon arguments, and DEFAULT_EPSILON
     * is also the lowest mean that restoreResult accepts.
     */
    const val DEFAULT_ALPHA = 0.08
    const val DEFAULT_EPSILON = 1e-9
    const val DEFAULT_INITIAL_LOG_VARIANCE = 0.0625
    const val DEFAULT_LOG_ALPHA = 0.08
    /**
     * These are the upper bounds restoreResult enforces on logVariance and mean; decodeSuccess
     * does not apply them.
     */
    const val MAX_SUPPORTED_LOG_VARIANCE = 1.0e301
    const val MAX_SUPPORTED_MEAN = 1.0e150
    private const val TAG = "DGLog-UserProfileNative"
    /**
     * The native success array must have exactly this many entries, read at the three indices
     * below.
     */
    private const val USER_PROFILE_VALUE_SIZE = 3
    private const val INDEX_MEAN = 0
    private const val INDEX_LOG_MEAN = 1
    private const val INDEX_LOG_VARIANCE = 2
    /**
     * Only these two status values are decoded; updateResult reports any other status as
     * NATIVE_BRIDGE_FAILURE.
     */
    private const val STATUS_SUCCESS = 0
    private const val STATUS_FAILURE = 2
    /**
     * decodeFailure maps these native codes onto UserProfileCalculationErrorCode; any code not
     * listed, including NATIVE_ERROR_NONE, falls back to NATIVE_BRIDGE_FAILURE.
     */
    private const val NATIVE_ERROR_NONE = 0
    private const val NATIVE_ERROR_INVALID_ARGUMENT = 1
    private const val NATIVE_ERROR_NUMERIC_FAILURE = 3
    private const val NATIVE_ERROR_JNI_BRIDGE_FAILURE = 4
    private const val NATIVE_ERROR_UNEXPECTED = 5

    /**
     * A load error is stored instead of thrown, so the object still initializes, updateResult can
     * report the error, and restoreResult keeps working.
     */
    private val nativeLoadFailure: Throwable? = try {
        NativeCoreLoader.load()
        null
    } catch (throwable: LinkageError) {
        throwable
    } catch (throwable: Exception) {
        throwable
    }

    /**
     * 调用 Native 更新单次 eCPM 观测,并把 Native 结构化结果转成 no-throw Result。
     * 输入参数:cachedEcpm 当前 eCPM;previousMean/previousLogMean/previousLogVariance 表示旧状态;previousLogMean 为 null 表示缺失,其余 alpha/epsilon 为参数。
     * 输出参数:成功为 Native 更新后的用户画像,失败为输入/边界/JNI/数值问题。
     */
    @JvmStatic
    @JvmOverloads
    fun updateResult(
        cachedEcpm: Double,
        previousMean: Double,
        previousLogMean: Double?,
        previousLogVariance: Double,
        meanAlpha: Double = DEFAULT_ALPHA,
        logAlpha: Double = DEFAULT_LOG_ALPHA,
        epsilon: Double = DEFAULT_EPSILON
    ): UserProfileCalculationResult<UserProfile> {
        // This returns before touching the external function, because calling it with no library
        // loaded would throw an UnsatisfiedLinkError.
        nativeLoadFailure?.let { throwable ->
            return failure(
                UserProfileCalculationErrorCode.NATIVE_BRIDGE_FAILURE,
                "Native 库加载失败: ${throwable.message ?: throwable.javaClass.simpleName}"
            )
        }

        // JNI takes a primitive double here, so a null previousLogMean is sent as 0.0 and the
        // boolean flag carries the missing case.
        val nativeResult = try {
            nativeUpdateUserProfileResult(
                cachedEcpm,
                previousMean,
                previousLogMean ?: 0.0,
                previousLogMean != null,
                previousLogVariance,
                meanAlpha,
                logAlpha,
                epsilon
            )
        } catch (throwable: LinkageError) {
            // A LinkageError raised during the call becomes the same bridge failure as an
            // Exception; other Error types are not caught.
            return failure(
                UserProfileCalculationErrorCode.NATIVE_BRIDGE_FAILURE,
                "JNI 调用失败: ${throwable.message ?: throwable.javaClass.simpleName}"
            )
        } catch (throwable: Exception) {
            return failure(
                UserProfileCalculationErrorCode.NATIVE_BRIDGE_FAILURE,
                "JNI 调用失败: ${throwable.message ?: throwable.javaClass.simpleName}"
            )
        } ?: return failure(
            UserProfileCalculationErrorCode.NATIVE_BRIDGE_FAILURE,
            "JNI 返回空结果"
        )

        // The null case has already returned above, so nativeResult is non-null here.
        return when (nativeResult.status) {
            STATUS_SUCCESS -> decodeSuccess(nativeResult)
            STATUS_FAILURE -> decodeFailure(nativeResult)
            else -> failure(
                UserProfileCalculationErrorCode.NATIVE_BRIDGE_FAILURE,
                "未知 Native 状态: ${nativeResult.status}"
            )
        }
    }

    /**
     * 校验并构造持久化恢复后的用户画像快照。
     * 输入参数:mean/logVariance 必须是有限正/非负数值;logMean null 表示缺失,非 null 必须是有限数值。
     * 输出参数:成功返回可用用户画像,失败说明恢复状态无效。
     */
    @JvmStatic
    fun restoreResult(
        mean: Double,
        logMean: Double?,
        logVariance: Double
    ): UserProfileCalculationResult<UserProfile> {
        // For example, a mean of 1e-10 is rejected because it is below 1e-9, and NaN or infinity
        // fails the isFinite check.
        if (!mean.isFinite() || mean < DEFAULT_EPSILON || mean > MAX_SUPPORTED_MEAN) {
            return invalidArgument("mean 必须是 [$DEFAULT_EPSILON, $MAX_SUPPORTED_MEAN] 内有限数值: $mean")
        }
        // A logVariance of exactly 0.0 is accepted, since only negative values are out of range.
        if (!logVariance.isFinite() || logVariance < 0.0 || logVariance > MAX_SUPPORTED_LOG_VARIANCE) {
            return invalidArgument("logVariance 必须是 [0, $MAX_SUPPORTED_LOG_VARIANCE] 内有限数值: $logVariance")
        }
        // A null logMean passes and is stored as null, but a NaN logMean is rejected.
        if (logMean != null && !logMean.isFinite()) {
            return invalidArgument("logMean 必须是有限数值或 null: $logMean")
        }

        // An exception from the constructor is reported as NUMERIC_FAILURE rather than
        // INVALID_ARGUMENT.
        val storedState = try {
            UserProfile(
                mean = mean,
                logMean = logMean,
                logVariance = logVariance
            )
        } catch (throwable: Exception) {
            return UserProfileCalculationResult.Failure(
                UserProfileCalculationIssue(
                    code = UserProfileCalculationErrorCode.NUMERIC_FAILURE,
                    detail = "根据持久化画像恢复状态失败: ${throwable.message ?: throwable.javaClass.simpleName}"
                )
            )
        }

        // The input range checks do not cover the derived logNormalMean and logStandardDeviation,
        // so those are checked here after construction.
        val storedLogMean = storedState.logMean
        val logNormalMean = storedState.logNormalMean
        val logStandardDeviation = storedState.logStandardDeviation
        if ((storedLogMean != null && !storedLogMean.isFinite()) ||
            !logNormalMean.isFinite() ||
            !logStandardDeviation.isFinite() ||
            storedState.logStandardDeviation < 0.0
        ) {
            // This failure and those from invalidArgument are returned without going through
            // failure(), so they are not logged.
            return UserProfileCalculationResult.Failure(
                UserProfileCalculationIssue(
                    code = UserProfileCalculationErrorCode.NUMERIC_FAILURE,
                    detail = "根据持久化画像恢复的状态不是有效有限数值"
                )
            )
        }
        return UserProfileCalculationResult.Success(storedState)
    }

    /**
     * Builds an INVALID_ARGUMENT failure directly, skipping the logging done in failure().
     */
    private fun invalidArgument(detail: String): UserProfileCalculationResult.Failure {
        return UserProfileCalculationResult.Failure(
            UserProfileCalculationIssue(
                UserProfileCalculationErrorCode.INVALID_ARGUMENT,
                detail
            )
        )
    }

    /**
     * A success reply must have code NATIVE_ERROR_NONE and a blank or null detail; either mismatch
     * is treated as a broken contract, not as a result.
     */
    private fun decodeSuccess(result: NativeUserProfileResult): UserProfileCalculationResult<UserProfile> {
        if (result.code != NATIVE_ERROR_NONE) {
            return failure(
                UserProfileCalculationErrorCode.NATIVE_BRIDGE_FAILURE,
                "Success 状态携带了错误码: ${result.code}"
            )
        }

        if (!result.detail.isNullOrBlank()) {
            return failure(
                UserProfileCalculationErrorCode.NATIVE_BRIDGE_FAILURE,
                "Success 状态不应携带问题详情"
            )
        }

        // The length is checked before indexing, so a two-element array becomes a failure instead
        // of an out-of-bounds exception at INDEX_LOG_VARIANCE.
        if (result.values.size != USER_PROFILE_VALUE_SIZE) {
            return failure(
                UserProfileCalculationErrorCode.NATIVE_BRIDGE_FAILURE,
                "Native 用户画像结果长度错误，expected=$USER_PROFILE_VALUE_SIZE，actual=${result.values.size}"
            )
        }

        // Any NaN or infinite entry rejects the whole reply before a UserProfile is built.
        if (result.values.any { !it.isFinite() }) {
            return failure(
                UserProfileCalculationErrorCode.NATIVE_BRIDGE_FAILURE,
                "Native 用户画像包含非有限数值"
            )
        }

        // logMean is always non-null here, even when the caller passed a null previousLogMean.
        val userProfile = UserProfile(
            mean = result.values[INDEX_MEAN],
            logMean = result.values[INDEX_LOG_MEAN],
            logVariance = result.values[INDEX_LOG_VARIANCE]
        )
        // Unlike restoreResult, this only requires mean > 0 and sets no upper bound. A native mean
        // of 1e-12 is accepted here, but restoreResult would reject that same value.
        if (userProfile.mean <= 0.0 ||
            userProfile.logVariance < 0.0 ||
            !userProfile.logNormalMean.isFinite() ||
            userProfile.logStandardDeviation < 0.0
        ) {
            return failure(
                UserProfileCalculationErrorCode.NATIVE_BRIDGE_FAILURE,
                "Native 用户画像业务校验失败"
            )
        }
        return UserProfileCalculationResult.Success(userProfile)
    }

    /**
     * A failure reply must carry an empty value array and a non-blank detail; otherwise the native
     * detail is discarded and a bridge failure is reported.
     */
    private fun decodeFailure(result: NativeUserProfileResult): UserProfileCalculationResult.Failure {
        if (result.values.isNotEmpty()) {
            return failure(
                UserProfileCalculationErrorCode.NATIVE_BRIDGE_FAILURE,
                "Failure 状态不应携带结果，实际长度=${result.values.size}"
            )
        }

        val detail = result.detail
        if (detail.isNullOrBlank()) {
            return failure(
                UserProfileCalculationErrorCode.NATIVE_BRIDGE_FAILURE,
                "Failure 状态缺少问题详情"
            )
        }

        // For example, native code 3 becomes NUMERIC_FAILURE. Code 0 or 2 becomes
        // NATIVE_BRIDGE_FAILURE, and the native detail text is kept either way.
        val errorCode = when (result.code) {
            NATIVE_ERROR_INVALID_ARGUMENT -> UserProfileCalculationErrorCode.INVALID_ARGUMENT
            NATIVE_ERROR_NUMERIC_FAILURE -> UserProfileCalculationErrorCode.NUMERIC_FAILURE
            NATIVE_ERROR_JNI_BRIDGE_FAILURE -> UserProfileCalculationErrorCode.NATIVE_BRIDGE_FAILURE
            NATIVE_ERROR_UNEXPECTED -> UserProfileCalculationErrorCode.UNEXPECTED
            else -> UserProfileCalculationErrorCode.NATIVE_BRIDGE_FAILURE
        }
        return failure(errorCode, detail)
    }

    /**
     * Shared by the update path, this logs the code name and detail at error level, then wraps
     * them in a Failure.
     */
    private fun failure(
        code: UserProfileCalculationErrorCode,
        detail: String
    ): UserProfileCalculationResult.Failure {
        val issue = UserProfileCalculationIssue(code, detail)
        Log.e(TAG, "严重问题:algorithm=user_profile，status=failure，code=${code.name}，detail=$detail")
        return UserProfileCalculationResult.Failure(issue)
    }

    /**
     * Native 用户画像更新入口，返回结构化数值状态码和问题详情。
     * 输入参数:cachedEcpm/previousMean/previousLogVariance 为 eCPM 状态;hasPreviousLogMean 控制 previousLogMean 有效性;alpha/epsilon 为递推参数。
     * 输出参数:NativeUserProfileResult,包含 status、code、detail 与 mean/logMean/logVariance 数组;可能为 null。
     */
    @JvmStatic
    private external fun nativeUpdateUserProfileResult(
        cachedEcpm: Double,
        previousMean: Double,
        previousLogMean: Double,
        hasPreviousLogMean: Boolean,
        previousLogVariance: Double,
        meanAlpha: Double,
        logAlpha: Double,
        epsilon: Double
    ): NativeUserProfileResult?
}
