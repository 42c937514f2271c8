/*
 * Recovers from a NullPointerException raised while a MAX banner is attached to its parent view.
 * handleFailure acts only when the exception's top frame is ViewGroup.dispatchAttachedToWindow,
 * its message mentions View.getVisibility(), and a remote boolean switch is on. When it acts, it
 * schedules destruction of the ad on the main thread, logs the failure, reports a display failure
 * to the listener with a synthetic error, reports the exception, and returns true. isAttachFailure
 * recognises that synthetic error. Each step runs inside runSafely, so one failing step does not
 * stop the others.
 */
package com.melteno.strategy.max

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.ViewGroup
import com.applovin.impl.mediation.MaxErrorImpl
import com.applovin.impl.mediation.MediationServiceImpl
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxError
import com.melteno.googlead.common.model.DGAdRemoteConfig
import com.melteno.googlead.common.utils.DGAdHandler

object MaxBannerAttachGuard {

    private const val TAG = "MaxBannerAttachGuard"
    private const val ERROR_MESSAGE = "DG_MAX_BANNER_ATTACH_NPE"
    private const val REMOTE_SWITCH_KEY = "is_intercept_banner_crash"

    /**
     * This matches only the synthetic error built in handleFailure, code -1 with ERROR_MESSAGE.
     */
    internal fun isAttachFailure(error: MaxError): Boolean {
        return error.code == -1 &&
            error.message == ERROR_MESSAGE
    }

    @JvmStatic
    fun handleFailure(
        parent: ViewGroup,
        ad: MaxAd,
        listener: MaxAdListener?,
        failure: NullPointerException,
        mediationService: MediationServiceImpl
    ): Boolean {
        // A false return means the exception was not handled here; other NullPointerExceptions are
        // left alone.
        val stackTraceElement = failure.stackTrace.firstOrNull() ?: return false
        if (stackTraceElement.className != "android.view.ViewGroup" ||
            stackTraceElement.methodName != "dispatchAttachedToWindow" ||
            !failure.message.orEmpty().contains("android.view.View.getVisibility()")
        ) {
            return false
        }

        // A failure to read the config counts as the guard being off, and that failure is
        // reported.
        val isGuardEnabled = try {
            DGAdRemoteConfig.getInstance().getBoolForKey(REMOTE_SWITCH_KEY, false)
        } catch (error: Exception) {
            reportException(error)
            return false
        }

        if (!isGuardEnabled) {
            return false
        }

        // 在主线程销毁挂载失败的广告
        runSafely("安排失败广告的销毁任务") {
            // The destroy is posted, so it runs on a later pass of the main looper, not inline.
            handler.post {
                runSafely("销毁失败广告") {
                    mediationService.destroyAd(ad)
                }
            }
        }

        runSafely("记录 ${parent.javaClass.name} 中的挂载失败") {
            Log.e(TAG, "已跳过本次失败的 MAX 横幅广告挂载", failure)
        }

        runSafely("通知展示失败") {
            listener?.onAdDisplayFailed(
                ad,
                MaxErrorImpl(
                    -1,
                    ERROR_MESSAGE
                )
            )
        }

        reportException(failure)
        return true
    }

    /**
     * The report is posted to the main thread, and failures at either stage are only logged.
     */
    fun reportException(error: Exception) {
        try {
            handler.post {
                try {
                    DGAdHandler.exceptionHandler?.onAdException(error)
                } catch (exception: Exception) {
                    logReportingFailure(exception)
                }
            }
        } catch (exception: Exception) {
            logReportingFailure(exception)
        }
    }

    /**
     * Only Exception is caught; Errors still propagate.
     */
    internal fun runSafely(operation: String, action: () -> Unit) {
        try {
            action()
        } catch (error: Exception) {
            reportException(error)
            logError("MAX 横幅广告恢复失败，操作：$operation", error)
        }
    }

    private fun logReportingFailure(error: Exception) {
        logError("MAX 横幅广告异常上报失败", error)
    }

    /**
     * Even a logging failure is swallowed, so the recovery path never throws from here.
     */
    private fun logError(message: String, error: Exception) {
        try {
            Log.e(TAG, message, error)
        } catch (_: Exception) {
        }
    }

    /**
     * The handler is created on first use and bound to the main looper.
     */
    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }
}
