package com.norvilia.merchant.sdk

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.norvilia.merchant.sdk.domain.CertificateState
import com.norvilia.merchant.sdk.domain.EnrollmentState
import com.norvilia.merchant.sdk.domain.KoardEnvironment
import com.norvilia.merchant.sdk.domain.KoardLocation
import com.norvilia.merchant.sdk.domain.KoardSdkReadiness
import com.norvilia.merchant.sdk.domain.ThinClientState
import com.norvilia.merchant.sdk.internal.api.ApiClient
import com.norvilia.merchant.sdk.internal.api.ApiKeyProvider
import com.norvilia.merchant.sdk.internal.api.repository.MerchantRepository
import com.norvilia.merchant.sdk.internal.api.repository.MerchantRepositoryImpl
import com.norvilia.merchant.sdk.internal.api.repository.PaymentRepository
import com.norvilia.merchant.sdk.internal.api.repository.PaymentRepositoryImpl
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.KoardPrefsHelper
import com.norvilia.merchant.sdk.internal.utils.KoardTimeEventLogger
import com.pelvinex.kic.sdk.connector.service.KiCThinClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Entry point of the Koard Merchant SDK. On creation it sets up the API clients, repositories
 * and readiness state, runs the enrollment and kernel app checks, and registers the activity
 * lifecycle callbacks.
 */
class KoardMerchantSdk private constructor(
  // Application Context reference (safe to hold)
  private val application: Application,
  private val environment: KoardEnvironment,
  apiKey: String,
  sessionRequestTimeoutSeconds: Long
) {
  /**
   * SupervisorJob keeps a failure in one launched job from cancelling the scope, so the foreground
   * refresh jobs can still run after a failed init job.
   */
  private val sdkScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

  // Lifecycle callbacks for detecting foreground transitions
  private var activityLifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
  /**
   * One provider instance is shared by the merchant, enrollment and payment clients.
   */
  private val apiKeyProvider = ApiKeyProvider(apiKey)

  // Create both regular and enrollment clients using the factory
  private val merchantApiClient = ApiClient.createMerchantsApi(
    environment.koardApiUrl,
    this.application,
    apiKeyProvider,
    sessionRequestTimeoutSeconds
  )
  /**
   * This uses the same key provider and timeout as the merchant client, but a separate enrollment
   * base URL.
   */
  private val enrollmentApiClient = ApiClient.createMerchantsApi(
    environment.enrollmentUrl,
    this.application,
    apiKeyProvider,
    sessionRequestTimeoutSeconds
  )

  // Create payment API client
  private val paymentApiClient = ApiClient.createPaymentsApi(
    environment.koardApiUrl,
    this.application,
    apiKeyProvider,
    sessionRequestTimeoutSeconds
  )

  // Create repository
  private val repository: MerchantRepository =
    MerchantRepositoryImpl(merchantApiClient, enrollmentApiClient)

  private val paymentRepository: PaymentRepository =
    PaymentRepositoryImpl(paymentApiClient)

  // Compute API key fingerprint for cache invalidation
  private val apiKeyFingerprint: String = computeApiKeyFingerprint(apiKey)

  // SDK state
  private var locations: List<KoardLocation> = emptyList()
  private val timeEventLogger = KoardTimeEventLogger()

  // Track whether kernel app is installed
  private var _isKernelAppInstalled = false

  // Track current transaction type for readiness state updates
  private var currentTransactionType: String = "Payment"

  // Combined SDK readiness state - single source of truth
  // Initialize SDK state instances
  private val _readinessState = kotlinx.coroutines.flow.MutableStateFlow(
    KoardSdkReadiness()
  )
  private val readinessState: kotlinx.coroutines.flow.StateFlow<KoardSdkReadiness> = _readinessState.asStateFlow()

  // Active location state management
  private val _activeLocation =
    kotlinx.coroutines.flow.MutableStateFlow<KoardLocation?>(null)
  private val activeLocation: kotlinx.coroutines.flow.StateFlow<KoardLocation?> =
    _activeLocation.asStateFlow()

  init {
    // Initialize TimeEventLogger for timing diagnostics
    timeEventLogger.init(this.application, debug = false)

    // Check if API key has changed since last session and clear cached session state if needed
    val storedFingerprint = KoardPrefsHelper.getApiKeyFingerprint(this.application)
    // A null stored fingerprint, as on first run, clears nothing. Only a different key clears the
    // cached token and the active location.
    if (storedFingerprint != null && storedFingerprint != apiKeyFingerprint) {
      KoardLog.i("API key changed since last session — clearing session token and active location.")
      KoardPrefsHelper.setApiKey(this.application, null)
      KoardPrefsHelper.setActiveLocationID(this.application, null)
      locations = emptyList()
      _activeLocation.value = null
    }
    // This always writes the current fingerprint, so the next launch compares against this key.
    KoardPrefsHelper.setApiKeyFingerprint(this.application, apiKeyFingerprint)

    // This runs after any clearing above, so a key change shows here as no valid key and no
    // selected location.
    _readinessState.update {
      it.copy(
        hasValidAPIKey = KoardPrefsHelper.getApiKey(this.application) != null,
        hasSelectedLocation = KoardPrefsHelper.getActiveLocationID(this.application) != null
      )
    }

    // Launch initialization in background to avoid blocking UI
    sdkScope.launch {
      // Check if kernel app is installed
      try {
        val aboutDevice = KiCThinClient.getInstance().isKernelAppInstalled(this@KoardMerchantSdk.application)
        _isKernelAppInstalled = aboutDevice.appInstalled
        KoardLog.d("Kernel app installed: $_isKernelAppInstalled")

        // Check developer mode status (status code 2000) and show warning if enabled
        val isDeveloperMode = aboutDevice.statusCode == 2000

        // Developer mode only logs a warning and is recorded in readiness. It does not stop
        // initialization.
        if (isDeveloperMode) {
          KoardLog.w("⚠️ WARNING: Developer mode is ENABLED. This should be disabled in production!")
        }

        // Update combined readiness state with kernel status
        _readinessState.update {
          it.copy(
            isKernelAppInstalled = _isKernelAppInstalled,
            isDeveloperModeEnabled = isDeveloperMode,
          )
        }
      } catch (e: Exception) {
        // Any failure of the kernel check is treated as "not installed". The developer mode flag
        // keeps its earlier value.
        KoardLog.w(e, "Failed to check kernel app status")
        _isKernelAppInstalled = false
        _readinessState.update {
          it.copy(
            isKernelAppInstalled = false
          )
        }
      }

      // These values are read only after the kernel check finishes, inside the same coroutine.
      val isEnrolled = KoardPrefsHelper.getIsDeviceVacEnrolled(this@KoardMerchantSdk.application)
      val existingCerts = KoardPrefsHelper.getDeviceCerts(this@KoardMerchantSdk.application)
      val activeLocation = KoardPrefsHelper.getActiveLocationID(this@KoardMerchantSdk.application)

      KoardLog.d("=== SDK Init: Enrollment Check ===")
      KoardLog.d("isEnrolled: $isEnrolled")
      KoardLog.d("certificateCount: ${existingCerts?.size ?: 0}")
      KoardLog.d("activeLocation: $activeLocation")
      KoardLog.d("================================")

      // Early exit if device was NOT previously enrolled
      if (!isEnrolled) {
        // Still update enrollment state not started
        _readinessState.update {
          it.copy(
            enrollmentState = EnrollmentState.NotEnrolled,
          )
        }
        // Check if we have certificates from a previous generation (but not enrolled)
        if (existingCerts == null || existingCerts.isEmpty()) {
          KoardLog.d("Device not enrolled and no certificates found.")
          _readinessState.update {
            it.copy(
              certificateState = CertificateState.Idle,
            )
          }
          // Not enrolled and no certificates leaves the certificate state Idle. The thin client is
          // not started.
          return@launch
        }
        // Certificates exist but not enrolled - skip to certificate check
        KoardLog.d("Device not enrolled but certificates exist (${existingCerts.size} certs). Waiting for enrollment.")
        _readinessState.update {
          it.copy(
            certificateState = CertificateState.Generated,
          )
        }
        // Certificates without enrollment count as Generated, but the thin client is still not
        // started until enrollment.
        return@launch
      }

      // Device is enrolled: update state enrollment complete, run thin client validation
      _readinessState.update {
        it.copy(
          certificateState = CertificateState.Generated,
          enrollmentState = EnrollmentState.Enrolled,
        )
      }

      // Auto-start thin client service if device is enrolled
      try {
        // Starting is published before the call and Started only after it returns. A thrown
        // exception ends in Failed, using "Unknown error" when there is no message.
        _readinessState.update { it.copy(thinClientState = ThinClientState.Starting) }
        val result = this@KoardMerchantSdk.startThinClientIfEnrolled()
        KoardLog.d("Auto-start thin client: $result")
        _readinessState.update { it.copy(thinClientState = ThinClientState.Started) }
      } catch (e: Exception) {
        KoardLog.w(e, "Failed to auto-start thin client")
        _readinessState.update { it.copy(thinClientState = ThinClientState.Failed(e.message ?: "Unknown error")) }
        // Don't fail initialization if thin client fails to start
        // Enrollment is still valid
      }
    }

    // Register Application lifecycle callbacks to detect when app enters foreground
    activityLifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
      // This counts activities that are started but not yet stopped. Only the 0→1 step means the
      // app came to the foreground. For example, A starts (1, refresh), B starts (2), A stops (1),
      // B stops (0), then the next start (1) refreshes again.
      private var startedCount = 0

      override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
      override fun onActivityStarted(activity: Activity) {
        startedCount++
        if (startedCount == 1) {
          // App just came to foreground (first activity started)
          KoardLog.d("App came to foreground - refreshing readiness checks and restarting thin client")
          // Every foreground transition launches its own refresh. Errors are logged, not rethrown,
          // so they never reach the activity callbacks.
          sdkScope.launch(Dispatchers.IO) {
            try {
              isKernelAppInstalled()
              startThinClientIfEnrolled()
            } catch (e: Exception) {
              KoardLog.w(e, "Failed to refresh on foreground")
            }
          }
        }
      }
      override fun onActivityResumed(activity: Activity) {}
      override fun onActivityPaused(activity: Activity) {}
      override fun onActivityStopped(activity: Activity) {
        // An activity already started before registration can send a stop without a matching
        // start, so the count is kept from going below zero.
        if (startedCount > 0) startedCount--
      }
      override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
      override fun onActivityDestroyed(activity: Activity) {}
    }

    this.application.registerActivityLifecycleCallbacks(activityLifecycleCallbacks!!)
  }

  companion object {
    @Volatile
    private var instance: KoardMerchantSdk? = null

  }

}
