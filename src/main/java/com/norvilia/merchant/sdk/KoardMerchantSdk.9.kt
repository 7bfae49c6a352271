package com.norvilia.merchant.sdk

import android.app.Application
import androidx.annotation.WorkerThread
import com.norvilia.merchant.sdk.domain.KoardLocation
import com.norvilia.merchant.sdk.domain.KoardSdkReadiness
import com.norvilia.merchant.sdk.internal.api.ApiKeyProvider
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.KoardPrefsHelper
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * The constructor is private, so instances are only created from inside this class.
 */
class KoardMerchantSdk private constructor() {
    private lateinit var application: Application
    private lateinit var apiKeyProvider: ApiKeyProvider

    private lateinit var _activeLocation: MutableStateFlow<KoardLocation?>
    private var activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
    private lateinit var locations: List<KoardLocation>
    private lateinit var sdkScope: CoroutineScope

    internal lateinit var _readinessState: MutableStateFlow<KoardSdkReadiness>

    /**
     * Clears the stored API key and active location ID but not the key fingerprint, which deinit()
     * also clears. Must run on a worker thread.
     */
    @WorkerThread
    suspend fun logout() {
        ThreadUtils.checkWorkerThread()
        KoardLog.i("Logout: clearing session token and active location (enrollment preserved).")
        KoardPrefsHelper.setApiKey(application, null)
        KoardPrefsHelper.setActiveLocationID(application, null)
        locations = emptyList()
        _activeLocation.value = null
        // Only the last two readiness flags are reset; the rest keep their values.
        _readinessState.update { it.copy(isAuthenticated = false, hasActiveLocation = false) }
    }

    @WorkerThread
    suspend fun deinit() {
        ThreadUtils.checkWorkerThread()
        KoardLog.i("Deinitializing Koard SDK")
        // Cancelled first so work in this scope stops before the state below is torn down.
        sdkScope.cancel()
        activityLifecycleCallbacks?.let { callbacks ->
            runCatching { application.unregisterActivityLifecycleCallbacks(callbacks) }
                .onFailure { KoardLog.w(it, "SDK deinit: lifecycle callback cleanup failed") }
        }
        // Dropped even when unregistering failed, so a later deinit() skips it.
        activityLifecycleCallbacks = null

        // Each teardown step is isolated so a failure only gets logged.
        runCatching { unenrollDevice() }
            .onSuccess { KoardLog.d("SDK deinit: %s", it) }
            .onFailure { KoardLog.w(it, "SDK deinit: device unenrollment failed") }

        runCatching { logout() }
            .onFailure { KoardLog.w(it, "SDK deinit: logout failed") }

        // resetKernelService() returns a Result, so both a failed Result and a thrown exception
        // are logged.
        runCatching { resetKernelService() }
            .onSuccess { result ->
                result.onFailure { KoardLog.w(it, "SDK deinit: reader-service teardown failed") }
            }
            .onFailure { KoardLog.w(it, "SDK deinit: reader-service teardown failed") }

        // Repeated because logout() above may have failed before clearing the key.
        KoardPrefsHelper.setApiKey(application, null)
        KoardPrefsHelper.setApiKeyFingerprint(application, null)
        apiKeyProvider.clear()
        // Runs last, after every member has been used.
        clearInstance(this)
        KoardLog.i("Koard SDK deinitialization complete")
    }
}
