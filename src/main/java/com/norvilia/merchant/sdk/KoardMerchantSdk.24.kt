package com.norvilia.merchant.sdk

import android.app.Application
import androidx.annotation.WorkerThread
import com.norvilia.merchant.sdk.domain.KoardEnvironment
import com.norvilia.merchant.sdk.domain.KoardLogLevel
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils

@Suppress("TooManyFunctions")
class KoardMerchantSdk private constructor(
    private val application: Application,
    private val environment: KoardEnvironment,
    apiKey: String,
    timeoutSeconds: Long = 30L,
) {
    companion object {
        @Volatile
        private var instance: KoardMerchantSdk? = null

        /**
         * Throws an [IllegalStateException] if the SDK has not been initialized. You can check for
         * the SDK's initialization with [isInitialized].
         *
         * @throws IllegalStateException
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): KoardMerchantSdk {
            check(instance != null) { "Instance is null. Did you forget to call initialize?" }
            // The non-null check alone does not smart-cast a mutable property, so this unwraps it.
            // Under the lock it cannot have changed since.
            return requireNotNull(instance)
        }

        @Synchronized
        private fun clearInstance(expected: KoardMerchantSdk) {
            // Clears only when the stored object is the same one, so an older instance cannot wipe
            // out one set by a later initialize.
            if (instance === expected) instance = null
        }

        /**
         * Checks if the SDK is initialized.
         */
        @JvmStatic
        @Synchronized
        fun isInitialized(): Boolean {
            return instance != null
        }

        /**
         * **Must be called on a background (worker) thread before [getInstance].**
         *
         * @param application The Android application instance
         * @param apiKey The API key used by the SDK
         * @param environment The environment to connect to
         * @param timeoutSeconds Network timeout in seconds (default: 30)
         * @param logLevel The log level to apply (default: the current level)
         */
        @JvmStatic
        @WorkerThread
        @Synchronized
        fun initialize(
            application: Application,
            apiKey: String,
            environment: KoardEnvironment,
            timeoutSeconds: Long = 30L,
            logLevel: KoardLogLevel = KoardLog.level,
        ) {
            // This runs first, so a call on the wrong thread throws before the log level or the
            // instance changes.
            ThreadUtils.checkWorkerThread()
            KoardLog.level = logLevel
            // Calling this again replaces the instance. Callers still holding the old one keep
            // using it.
            instance = KoardMerchantSdk(application, environment, apiKey, timeoutSeconds)
        }
    }

    /**
     * Internal classification of tap-to-pay outcomes.
     */
    private enum class TapTerminalKind {
        NON_TERMINAL,
        COMPLETE,
        CANCELLED,
        DECLINED,
        FAILED,
    }
}
