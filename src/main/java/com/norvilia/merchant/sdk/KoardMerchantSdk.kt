package com.norvilia.merchant.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.annotation.WorkerThread
import com.norvilia.merchant.sdk.domain.AmountType
import com.norvilia.merchant.sdk.domain.CertificateState
import com.norvilia.merchant.sdk.domain.EnrollmentState
import com.norvilia.merchant.sdk.domain.KoardAccount
import com.norvilia.merchant.sdk.domain.KoardButtonProperties
import com.norvilia.merchant.sdk.domain.KoardEnrollmentDetails
import com.norvilia.merchant.sdk.domain.KoardEnvironment
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.KoardKiCEligibility
import com.norvilia.merchant.sdk.domain.KoardLocation
import com.norvilia.merchant.sdk.domain.KoardLogLevel
import com.norvilia.merchant.sdk.domain.KoardPrepareResponse
import com.norvilia.merchant.sdk.domain.KoardReaderStatus
import com.norvilia.merchant.sdk.domain.KoardSdkReadiness
import com.norvilia.merchant.sdk.domain.KoardTerminal
import com.norvilia.merchant.sdk.domain.KoardTransaction
import com.norvilia.merchant.sdk.domain.KoardTransactionActionStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionConfig
import com.norvilia.merchant.sdk.domain.KoardTransactionDetails
import com.norvilia.merchant.sdk.domain.KoardTransactionFinalStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionResponse
import com.norvilia.merchant.sdk.domain.KoardTransactionStatus
import com.norvilia.merchant.sdk.domain.PaymentBreakdown
import com.norvilia.merchant.sdk.domain.PaymentOperationResponse
import com.norvilia.merchant.sdk.domain.ThinClientState
import com.norvilia.merchant.sdk.domain.TransactionMetadata
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.api.ApiClient
import com.norvilia.merchant.sdk.internal.api.ApiKeyProvider
import com.norvilia.merchant.sdk.internal.api.dto.CardReadDataDto
import com.norvilia.merchant.sdk.internal.api.dto.CryptographicKeysDto
import com.norvilia.merchant.sdk.internal.api.dto.DeviceEnrollInfoDto
import com.norvilia.merchant.sdk.internal.api.dto.DeviceEnrollRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.KeyRefDto
import com.norvilia.merchant.sdk.internal.api.dto.MerchantLoginResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.ServiceKeyDto
import com.norvilia.merchant.sdk.internal.api.repository.DeviceEnrollApiResult
import com.norvilia.merchant.sdk.internal.api.repository.MerchantRepository
import com.norvilia.merchant.sdk.internal.api.repository.MerchantRepositoryImpl
import com.norvilia.merchant.sdk.internal.api.repository.PaymentRepository
import com.norvilia.merchant.sdk.internal.api.repository.PaymentRepositoryImpl
import com.norvilia.merchant.sdk.internal.mapper.toDomain
import com.norvilia.merchant.sdk.internal.utils.DirectEmvRefundData
import com.norvilia.merchant.sdk.internal.utils.Kic
import com.norvilia.merchant.sdk.internal.utils.KicErrorMapper
import com.norvilia.merchant.sdk.internal.utils.KicResponsePayloads
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.KoardPrefsHelper
import com.norvilia.merchant.sdk.internal.utils.KoardTimeEventLogger
import com.norvilia.merchant.sdk.internal.utils.ReaderCardReadData
import com.norvilia.merchant.sdk.internal.utils.ReaderCardReadDataExtractor
import com.norvilia.merchant.sdk.internal.utils.ReaderDirectEmvRefundDataExtractor
import com.norvilia.merchant.sdk.internal.utils.ReaderTransactionTypeResolver
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import com.norvilia.merchant.sdk.internal.utils.sanitizeRefundBreakdown
import com.norvilia.merchant.sdk.internal.utils.toDisplayString
import com.norvilia.merchant.sdk.internal.utils.toPublicModel
import com.norvilia.merchant.sdk.internal.utils.toStoredEnrollmentInfo
import com.norvilia.merchant.sdk.internal.utils.totalAmountCents
import com.pelvinex.kic.sdk.common.ipc.ButtonProperties
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.ConnectorStatus
import com.pelvinex.kic.sdk.common.status.EligibilityStatus
import com.pelvinex.kic.sdk.common.status.GeneralStatus
import com.pelvinex.kic.sdk.common.status.InitializeStatus
import com.pelvinex.kic.sdk.common.status.OnProgressStatus
import com.pelvinex.kic.sdk.common.status.PosStateStatus
import com.pelvinex.kic.sdk.common.status.SecurityStatus
import com.pelvinex.kic.sdk.common.status.ThinClientPrepareStatus
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.common.status.TransactionFinalStatus
import com.pelvinex.kic.sdk.common.status.TransactionStatus
import com.pelvinex.kic.sdk.common.status.UnenrollDeviceStatus
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.data.MerchantConfig
import com.pelvinex.kic.sdk.connector.data.Transaction
import com.pelvinex.kic.sdk.connector.service.KiCThinClient
import java.security.MessageDigest
import java.util.Base64
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.transformWhile
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.json.JSONObject

/**
 * Entry point of the Koard Merchant SDK. On creation it sets up the API clients, repositories
 * and readiness state, runs the enrollment and kernel app checks, and registers the activity
 * lifecycle callbacks.
 * The constructor is private, so instances are only created from inside this class.
 */
@Suppress("TooManyFunctions")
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
    /**
     * This starts as an empty list rather than lateinit, so a read before any assignment gives no
     * locations instead of throwing.
     * Empty until getLocations succeeds, and replaced as a whole each time.
     */
    private var locations: List<KoardLocation> = emptyList()
    private val timeEventLogger = KoardTimeEventLogger()

    // Track whether kernel app is installed
    private var _isKernelAppInstalled: Boolean = false

    /**
     * Context of the transaction currently handed to the tap flow.
     * This is null when no transaction is held. The amount, type and flags below start at 0,
     * DEFAULT_PAYMENT_TYPE and false.
     */
    internal var currentTransaction: Transaction? = null
    /**
     * These keep their defaults until the first tap flow and are then overwritten together with
     * currentTransaction.
     */
    private var currentTransactionAmount: Int = 0
    // Track current transaction type for readiness state updates
    private var currentTransactionType: String = DEFAULT_PAYMENT_TYPE
    private var tapTimeoutJob: Job? = null
    internal var transactionTerminated: Boolean = false
    internal var currentTransactionCancelRequested: Boolean = false

    // Combined SDK readiness state - single source of truth
    /**
     * Each MutableStateFlow is kept non-public and paired with a read-only StateFlow. Only the SDK
     * can emit, and outside readers see just the current value.
     * All changes go through update, which retries its lambda until the compare-and-set succeeds.
     * Concurrent callers therefore never lose each other's field changes.
     */
    internal val _readinessState = MutableStateFlow(KoardSdkReadiness())
    val readinessState: StateFlow<KoardSdkReadiness> = _readinessState.asStateFlow()

    // Active location state management
    private val _activeLocation = MutableStateFlow<KoardLocation?>(null)
    val activeLocation: StateFlow<KoardLocation?> = _activeLocation.asStateFlow()

    init {
        // Initialize TimeEventLogger for timing diagnostics
        timeEventLogger.init(this.application, enabled = false)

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
                isAuthenticated = KoardPrefsHelper.getApiKey(this.application) != null,
                hasActiveLocation = KoardPrefsHelper.getActiveLocationID(this.application) != null
            )
        }

        // Launch initialization in background to avoid blocking UI
        sdkScope.launch {
            // Check if kernel app is installed
            try {
                val aboutDevice = KiCThinClient.getInstance().isKernelAppInstalled(application)
                _isKernelAppInstalled = aboutDevice.appInstalled
                KoardLog.d("Kernel app installed: $_isKernelAppInstalled")

                // Check developer mode status (status code 2000) and show warning if enabled
                val isDeveloperMode = aboutDevice.statusCode == SecurityStatus.DeveloperModeEnabled.code

                // Developer mode only logs a warning and is recorded in readiness. It does not stop
                // initialization.
                if (isDeveloperMode) {
                    KoardLog.w("⚠️ WARNING: Developer mode is ENABLED. This should be disabled in production!")
                }

                // Update combined readiness state with kernel status
                _readinessState.update {
                    it.copy(
                        kernelAppInstalled = _isKernelAppInstalled,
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
                        kernelAppInstalled = false
                    )
                }
            }

            // These values are read only after the kernel check finishes, inside the same coroutine.
            val isEnrolled = KoardPrefsHelper.getIsDeviceVacEnrolled(application)
            val existingCerts = KoardPrefsHelper.getDeviceCerts(application)
            val activeLocation = KoardPrefsHelper.getActiveLocationID(application)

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
                val result = startThinClientIfEnrolled()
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
                            refreshOnActivityStarted()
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

    /**
     * Read from prefs on every access, so it reflects a clear or change made by login straight
     * away.
     */
    val activeLocationId: String? get() = KoardPrefsHelper.getActiveLocationID(application)

    /**
     * Emits only on a cache hit. If the stored ID is not in [locations], the current value is left
     * unchanged and no API call is made.
     */
    private fun syncActiveLocationFromCache() {
        val id = activeLocationId
        if (id == null) {
            _activeLocation.value = null
            return
        }
        val cached = locations.find { it.id == id } ?: return
        _activeLocation.value = cached
    }

    /** Resolves the active location from the local cache, or the API if not cached. Emits to [activeLocation]. */
    @WorkerThread
    suspend fun refreshActiveLocation(): KoardLocation? {
        ThreadUtils.checkWorkerThread()
        val id = activeLocationId
        if (id == null) {
            _activeLocation.value = null
            return null
        }
        // A cache hit skips the network call entirely.
        val fromCache = locations.find { it.id == id }
        if (fromCache != null) {
            _activeLocation.value = fromCache
            return fromCache
        }
        // A failed lookup becomes null. That null is emitted and returned, and nothing is added to
        // the cache.
        val fromApi = getLocation(id).getOrNull()
        if (fromApi != null) {
            // Builds a new list rather than mutating, so code holding the previous list is
            // unaffected.
            locations = locations + fromApi
        }
        _activeLocation.value = fromApi
        return fromApi
    }

    // Kernel App installation status

    val isKernelAppInstalled: Boolean
        get() = _isKernelAppInstalled

    // Flag indicating whether a card-present transaction has begun but not finished.

    @WorkerThread
    fun hasActiveTapTransaction(): Boolean {
        ThreadUtils.checkWorkerThread()
        // Both conditions are needed: a terminated transaction can still be referenced here
        // without counting as active.
        return currentTransaction != null && !transactionTerminated
    }

    private fun requireAuthenticated(operationDescription: String) {
        if (!isAuthenticated()) {
            throw KoardException(
                error = KoardError(
                    shortMessage = "Not authenticated. Please login before $operationDescription.",
                    errorType = KoardErrorType.KoardServiceErrorType.InvalidRequest
                )
            )
        }
    }

    /**
     * Authentication is checked first, so an unauthenticated caller gets the login message, not
     * the location one.
     */
    private fun requireActiveLocation(operationDescription: String): String {
        requireAuthenticated(operationDescription)
        return activeLocationId ?: throw KoardException(
            error = KoardError(
                shortMessage = "No active location set. Please set an active location before $operationDescription.",
                errorType = KoardErrorType.KoardServiceErrorType.InvalidRequest
            )
        )
    }

    /**
     * Authenticates with the Koard platform using a merchant code + pin,
     * clears the locations cache and the active location, and updates
     * [readinessState].
     *
     * @param merchantCode The Koard merchant code.
     * @param merchantPin The merchant's PIN.
     * @return `true` when authentication succeeded, `false` if a
     *   [KoardException] was thrown.
     *
     * Must be called on a worker thread (network I/O).
     */
    @WorkerThread
    suspend fun login(merchantCode: String, merchantPin: String): Boolean {
        ThreadUtils.checkWorkerThread()
        // Only KoardException becomes false; any other exception reaches the caller.
        return try {
            onLoginSuccess(repository.merchantLogin(merchantCode, merchantPin))
            true
        } catch (e: KoardException) {
            KoardLog.e(e, "Merchant login failed: %s", e.error.shortMessage)
            false
        }
    }

    /**
     * Authenticates with the Koard platform using a previously-issued alias,
     * clears the locations cache and the active location, and updates
     * [readinessState].
     *
     * @param alias The Koard-issued alias for this merchant.
     * @return `true` on success, `false` if a [KoardException] was thrown.
     *
     * Must be called on a worker thread (network I/O).
     */
    @WorkerThread
    suspend fun login(alias: String): Boolean {
        ThreadUtils.checkWorkerThread()
        val trimmed = alias.trim()
        // Whitespace-only aliases fail here with IllegalArgumentException, before any network
        // call. This check sits outside the try, so it is never turned into false.
        require(trimmed.isNotEmpty()) { "alias must not be empty" }
        return try {
            onLoginSuccess(repository.merchantLoginWithAlias(trimmed))
            true
        } catch (e: KoardException) {
            KoardLog.e(e, "Merchant alias login failed: %s", e.error.shortMessage)
            false
        }
    }

    private fun onLoginSuccess(response: MerchantLoginResponseDto) {
        KoardLog.d(
            "Merchant login succeeded. accountId=%s expiresAt=%s",
            response.accountId, response.expiresAt
        )
        // The session token is stored as the API key for later reads of that pref.
        KoardPrefsHelper.setApiKey(application, response.token)
        // A fresh login invalidates any previously-selected location.
        KoardPrefsHelper.setActiveLocationID(application, null)
        // Clearing the cache stops a refresh from matching a location loaded before this login.
        locations = emptyList()
        _activeLocation.value = null
        // copy keeps the other readiness fields. hasActiveLocation is false because the active
        // location was just cleared.
        _readinessState.update { it.copy(isAuthenticated = true, hasActiveLocation = false) }
    }

    /**
     * Checks that the Kernel App is installed and verified, runs the KiC eligibility check,
     * then calls KiC init() with the given encryption and auth keys.
     *
     * Must be called from a worker thread. Returns the device certificates from KiC init().
     */
    @WorkerThread
    private suspend fun runKicInitialization(
        encKeyJson: String,
        authKeyJson: String,
    ): List<String> {
        // This runs before any KiC call, so a main-thread caller fails before the Kernel App
        // checks.
        ThreadUtils.checkWorkerThread()
        val kicClient = KiCThinClient.getInstance()

        val aboutDevice = kicClient.isKernelAppInstalled(application)
        if (!aboutDevice.appInstalled) {
            val errorMsg = "Kernel App is not installed"
            KoardLog.d(errorMsg)
            throw IllegalStateException(errorMsg)
        }
        // Any non-null status code fails, whatever its value.
        if (aboutDevice.statusCode != null) {
            val errorMsg = "Kernel App verification failed. Status code: ${aboutDevice.statusCode}. Enable Play Protect & verify app scan."
            KoardLog.d(errorMsg)
            throw IllegalStateException(errorMsg)
        }

        try {
            val eligibilityCheckResult = kicClient.getKiCEligibility(application)
            KoardLog.d("VAC eligibilityCheck result: $eligibilityCheckResult")
            // A missing FailureList counts as no failures. A value of the wrong type throws
            // ClassCastException, which the general catch below wraps.
            val failureList = eligibilityCheckResult["FailureList"] as Set<Any?>? ?: emptySet()
            if (failureList.isNotEmpty()) {
                KoardLog.w("KiC eligibility check failed with codes: $failureList")
                // Failure codes are checked in a fixed priority order.
                val errorType = when {
                    // The first matching code wins, so a set holding both 80 and 85 reports
                    // NfcNotAvailable.
                    failureList.contains(EligibilityStatus.NfcNotAvailable.code) -> KoardErrorType.KicEligibilityError.NfcNotAvailable
                    failureList.contains(EligibilityStatus.UnsupportedOs.code) -> KoardErrorType.KicEligibilityError.UnsupportedOs
                    failureList.contains(EligibilityStatus.HardwareKeystoreNotPresent.code) -> KoardErrorType.KicEligibilityError.HardwareKeystoreNotPresent
                    failureList.contains(EligibilityStatus.ECEncryptionNotAvailable.code) -> KoardErrorType.KicEligibilityError.ECEncryptionNotAvailable
                    failureList.contains(EligibilityStatus.AESEncryptionNotAvailable.code) -> KoardErrorType.KicEligibilityError.AESEncryptionNotAvailable
                    failureList.contains(EligibilityStatus.DESEncryptionNotAvailable.code) -> KoardErrorType.KicEligibilityError.DESEncryptionNotAvailable
                    failureList.contains(EligibilityStatus.GooglePlayServicesNotAvailableOrOldVersion.code) -> KoardErrorType.KicEligibilityError.GooglePlayServicesNotAvailableOrOldVersion
                    else -> KoardErrorType.KicEligibilityError.EligibilityCheckFailed
                }
                throw KoardException(
                    null,
                    KoardError("Device eligibility check failed (codes: $failureList).", errorType),
                )
            }

            val merchantConfig = MerchantConfig(
                serverBaseUrl = environment.visaCloudPosUrl,
                serverEncPub = encKeyJson,
                serverAuthPub = authKeyJson,
            )
            merchantConfig.isoLanguage = "en"
            merchantConfig.isoCountry = "US"
            KoardLog.d("Merchant Config: %s", merchantConfig)

            val initializeResponseMessage = kicClient.init(application, merchantConfig)
            initializeResponseMessage.errorMessage?.trim()?.let {
                // Any errorMessage that is present is a failure, even if it is blank after
                // trimming. Only "1" maps to AlreadyEnrolled.
                if ("1" == it) {
                    // Already enrolled: keep the vacDeviceId from init.getExtras() if one is present.
                    initializeResponseMessage.extras?.get("vacDeviceId")?.trim()?.let { runtimeDeviceId ->
                        if (runtimeDeviceId.isNotEmpty()) {
                            // This is saved before the throw, so the id is kept even though the
                            // caller gets an error.
                            KoardPrefsHelper.setVacDeviceId(application, runtimeDeviceId)
                            KoardLog.i("Recovered vacDeviceId from KiC init.extras on already-enrolled path.")
                        }
                    }
                    throw KoardException(
                        null,
                        KoardError(
                            "Device already enrolled in KiC.",
                            KoardErrorType.KicInitializeError.AlreadyEnrolled,
                        ),
                    )
                }
                val errorMsg = "KiC init failed: $it"
                KoardLog.d(errorMsg)
                throw IllegalStateException(errorMsg)
            }
            KoardLog.d("deviceCerts received: count=%d", initializeResponseMessage.deviceCerts.size)

            // This is reached only when init returned no errorMessage.
            return initializeResponseMessage.deviceCerts
        } catch (kicSdkException: KiCSdkException) {
            KoardLog.e(kicSdkException, "KiC init failed. message=%s errorMessage=%s cause=%s stackTrace=%s",
                kicSdkException.message ?: "null",
                kicSdkException.errorMessage ?: "null",
                kicSdkException.cause?.toString() ?: "null",
                kicSdkException.stackTraceToString())
            throw KicErrorMapper.map(kicSdkException)
        } catch (e: Exception) {
            // Checks inside the try throw these on purpose; rethrowing them unchanged keeps their
            // messages and error types from being rewrapped as an eligibility failure.
            if (e is IllegalStateException || e is KoardException) throw e
            val errorMsg = "VAC eligibility check failed: ${e.message ?: "Unknown error"}"
            KoardLog.d(e, errorMsg)
            throw IllegalStateException(errorMsg, e)
        }
    }

    // ───────────────── Cert Initialization ─────────────────
    @Suppress("TooGenericExceptionCaught")
    private suspend fun initializeDeviceCertificates(force: Boolean = false): String {
        ThreadUtils.checkWorkerThread()
        val existing = KoardPrefsHelper.getDeviceCerts(application)
        // An empty stored list counts as missing, so initialization runs again. Pass force to
        // regenerate even when certificates exist.
        if (!force && !existing.isNullOrEmpty()) {
            val msg = "Device certificates already stored (${existing.size})."
            KoardLog.d(msg)
            _readinessState.update {
                it.copy(certificateState = CertificateState.Generated)
            }
            return msg
        }

        // The server keys are persisted before KiC runs, so they stay stored even if
        // initialization fails.
        val (encKey, authKey) = provideEnvironmentKeys()
        KoardPrefsHelper.setServerEncPub(application, encKey)
        KoardPrefsHelper.setServerAuthPub(application, authKey)
        KoardLog.d("enc keys (%s)", encKey)
        KoardLog.d("auth keys(%s)", authKey)
        _readinessState.update { it.copy(certificateState = CertificateState.Generating) }

        // Failures inside this block are not thrown. They set CertificateState.Failed and come
        // back as the returned message.
        return try {
            val deviceCerts = runKicInitialization(encKey, authKey)
            // This is caught by the generic handler below and reported as "Exception: KiC returned
            // 0 device certificates".
            if (deviceCerts.isEmpty()) {
                throw Exception("KiC returned 0 device certificates")
            }
            KoardPrefsHelper.saveDeviceCerts(application, deviceCerts)
            val msg = "Refreshed successfully: ${deviceCerts.size}"
            KoardLog.d(msg)
            _readinessState.update { it.copy(certificateState = CertificateState.Generated) }
            msg
        } catch (kicSdkException: KiCSdkException) {
            KoardLog.e(kicSdkException, "KiC SDK exception during cert initialization")
            val koardException = KicErrorMapper.map(kicSdkException)

            // AlreadyEnrolled counts as success: no certificates are saved, but the device is
            // marked VAC-enrolled and readiness becomes Generated and Enrolled.
            if (koardException.error.errorType == KoardErrorType.KicInitializeError.AlreadyEnrolled) {
                KoardLog.i("KiC SDK reported device already initialized for Tap to Pay. Synchronizing KoardMerchantSdk state.")
                KoardPrefsHelper.setIsDeviceVacEnrolled(application, true)
                _readinessState.update {
                    it.copy(
                        certificateState = CertificateState.Generated,
                        enrollmentState = EnrollmentState.Enrolled,
                    )
                }
                "Device already initialized and synchronized."
            } else {
                val errorMsg = "Device cert initialization failed: ${koardException.error.shortMessage}"
                KoardLog.e("Mapped cert init error: %s", errorMsg)
                _readinessState.update { it.copy(certificateState = CertificateState.Failed(errorMsg)) }
                errorMsg
            }
        } catch (e: KoardException) {
            val errorMsg = "Device cert initialization failed: ${e.error.shortMessage}"
            KoardLog.e(e, "Cert init error: %s", errorMsg)
            _readinessState.update {
                it.copy(certificateState = CertificateState.Failed(errorMsg))
            }
            errorMsg
        } catch (e: Exception) {
            // For example: "Device cert initialization failed: IllegalStateException: boom |
            // Caused by: IOException: timeout".
            val errorMsg = buildString {
                append("Device cert initialization failed: ")
                append(e::class.simpleName ?: "Exception")
                append(": ")
                append(e.message ?: "no error message")
                e.cause?.let { cause ->
                    append(" | Caused by: ${cause::class.simpleName}")
                    cause.message?.let { causeMsg ->
                        append(": $causeMsg")
                    }
                }
            }
            KoardLog.e(e, "Cert init error: %s", errorMsg)
            _readinessState.update {
                it.copy(certificateState = CertificateState.Failed(errorMsg))
            }
            errorMsg
        }
    }

    /**
     * Unlike initializeDeviceCertificates, this has no force flag and returns the certificates.
     * Failures propagate to the caller instead of being returned as a message.
     */
    private suspend fun ensureDeviceCertificates(): List<String> {
        val existing = KoardPrefsHelper.getDeviceCerts(application)
        if (!existing.isNullOrEmpty()) return existing

        val (encKey, authKey) = provideEnvironmentKeys()
        KoardPrefsHelper.setServerEncPub(application, encKey)
        KoardPrefsHelper.setServerAuthPub(application, authKey)
        _readinessState.update { it.copy(certificateState = CertificateState.Generating) }

        val deviceCerts = runKicInitialization(encKey, authKey)
        // An empty result is rejected so it is never saved as valid certificates.
        if (deviceCerts.isEmpty()) throw IllegalStateException("KiC returned 0 device certificates")

        KoardPrefsHelper.saveDeviceCerts(application, deviceCerts)
        _readinessState.update { it.copy(certificateState = CertificateState.Generated) }

        return deviceCerts
    }

    /**
     * Starts the Visa Cloud POS thin client SDK if the device is already enrolled.
     *
     * If the device is not yet enrolled, this method is a no-op and returns a message indicating
     * the thin client was not started.
     *
     * @return A status message describing the result, or an error message if the start-up failed.
     */
    @WorkerThread
    suspend fun startThinClientIfEnrolled(): String {
        ThreadUtils.checkWorkerThread()

        // The enrollment flag is checked before any dispatcher switch, so an unenrolled device
        // never touches the thin client SDK.
        if (!KoardPrefsHelper.getIsDeviceVacEnrolled(application)) {
            val message = "Device is not enrolled. Start Thin Client skipped."
            KoardLog.d(message)
            return message
        }

        // Failures inside this block are caught and returned as message text, so callers must read
        // the string to tell success from failure.
        return withContext(Dispatchers.IO) {
            try {
                KoardLog.d("Starting Thin Client SDK...")

                KiCThinClient.getInstance().startUpSdk(application)

                val message = "Thin client started successfully."
                KoardLog.d(message)

                // Promote the thin client service to a foreground service; a failure here is
                // only logged and does not fail the start-up.
                try {
                    // Promotion runs only after startUpSdk succeeded. Its outcome never changes
                    // the success message returned below.
                    val promoted = KiCThinClient.getInstance().setForegroundService(true,
                        application.applicationContext
                    )
                    KoardLog.d(
                        "Promoted TTPR to foreground service: statusCode=%s message=%s",
                        promoted.statusCode, promoted.statusMessage
                    )
                } catch (t: Throwable) {
                    KoardLog.w(t, "setForegroundService(true) failed")
                }
                message
            } catch (t: Throwable) {
                val errorBuilder = StringBuilder("Failed to start thin client: ")
                    .append(t::class.simpleName ?: "Throwable")
                    .append(": ")
                    .append(t.message ?: "no error message")
                // Only the direct cause is appended. Deeper causes appear only in the logged
                // throwable.
                t.cause?.let { cause ->
                    errorBuilder.append(" | Caused by: ${cause::class.simpleName}: ${cause.message}")
                }
                val errorMessage = errorBuilder.toString()
                KoardLog.e(t, "Thin client start error: %s", errorMessage)
                errorMessage
            }
        }
    }

    /**
     * Checks if the Kernel app is installed on the device.
     */
    @WorkerThread
    suspend fun isKernelAppInstalled(): Boolean {
        ThreadUtils.checkWorkerThread()
        val appResp = KiCThinClient.getInstance().isKernelAppInstalled(application)
        // The last answer is cached in _isKernelAppInstalled each time this is called.
        _isKernelAppInstalled = appResp.appInstalled
        return _isKernelAppInstalled
    }

    /**
     * Launches the Google Play Store in-app overlay for the Visa Kernel.
     * Uses a Play Store link with the inline install overlay enabled,
     * then falls back to the full Play Store page if the overlay is unavailable.
     */
    @WorkerThread
    suspend fun installKernelApp(activity: Activity) {
        ThreadUtils.checkWorkerThread()
        val kernelPackage = KERNEL_APP_PACKAGE
        val inlineInstallIntent = Intent(Intent.ACTION_VIEW).apply {
            setPackage("com.android.vending")
            data = Uri.parse("https://play.google.com/d?id=$kernelPackage")
            putExtra("overlay", true)
            putExtra("callerId", activity.packageName)
        }

        // The overlay failure is kept so that, if the fallback also fails, the thrown exception's
        // cause is the first error.
        var overlayFailure: Throwable? = null
        // Checking resolution first avoids an ActivityNotFoundException when the Play Store cannot
        // handle the overlay. In that case the full store page is opened directly.
        if (inlineInstallIntent.resolveActivity(activity.packageManager) != null) {
            try {
                // The result arrives in the activity's onActivityResult under
                // KERNEL_APP_INSTALL_REQUEST_CODE. Returning here keeps the fallback page from opening
                // as well.
                activity.startActivityForResult(inlineInstallIntent, KERNEL_APP_INSTALL_REQUEST_CODE)
                return
            } catch (e: Exception) {
                KoardLog.w(e, "Inline install overlay failed; falling back to full Play Store")
                overlayFailure = e
            }
        } else {
            KoardLog.i("Play Store does not resolve inline install overlay; using full Play Store")
        }

        val fallbackIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("https://play.google.com/store/apps/details?id=$kernelPackage")
        )

        try {
            activity.startActivity(fallbackIntent)
            return
        } catch (e: Exception) {
            KoardLog.e(e, "Failed to launch Play Store fallback for $kernelPackage")
            // The cause prefers the overlay failure, while the message text always describes the
            // fallback failure.
            throw KoardException(
                overlayFailure ?: e,
                KoardError(
                    "Failed to launch install for $kernelPackage: ${e.message ?: "unknown error"}",
                    KoardErrorType.GeneralError
                )
            )
        }
    }

    /**
     * Determines if the current environment should use Visa production or sandbox.
     */
    private fun isProductionVisa(): Boolean {
        // PROD always counts as production. Any other environment counts only when its Cloud POS
        // URL is on the Visa cloudpos host and does not mention "sandbox".
        return environment is KoardEnvironment.PROD ||
                (environment.visaCloudPosUrl.contains("cloudpos.digital.pelvinex.com") &&
                        !environment.visaCloudPosUrl.contains("sandbox"))
    }

    /**
     * Provides environment keys based on the current environment (sandbox vs production).
     */
    private fun provideEnvironmentKeys(): Pair<String, String> {
        // The enc and sig kids here must match the kids that buildServiceKeys sends. Both choose
        // their branch through the same isProductionVisa check.
        return if (isProductionVisa()) {
            val encKid = SERVICE_KEY_ENC_KID_PROD
            val sigKid = SERVICE_KEY_AUTH_KID_PROD
            val encPublicKeyJwk =
                "{\"kty\":\"EC\",\"use\":\"enc\",\"crv\":\"P-256\",\"kid\":\"$encKid\",\"x\":\"K4f1vTb2IK9nZv_INFtsLlfSk_xlmilmzUj7UnrZpak\",\"y\":\"2cOrbraPSZjIbgzNedkSrp4PT404Z-TmtkZxN0pUoWQ\"}"
            val sigPublicKeyJwk =
                "{\"kty\":\"EC\",\"use\":\"sig\",\"crv\":\"P-256\",\"kid\":\"$sigKid\",\"x\":\"JgJv7rpD_Vgo_OXWQp4kQDJbHof5pdKOjNgoFiatiCg\",\"y\":\"MY6L66eZNUgT6h-Z2nDjiISZ_wYSJwOAuA7Wkch279M\"}"
            encPublicKeyJwk to sigPublicKeyJwk
        } else {
            // Sandbox encryption key
            val sandboxEnc = """{"kty":"EC","crv":"P-256","use":"enc",
 "kid":"6f936d4c",
 "x":"RaGIr77TjzTJ-_CNn7sOBI_uivHWfGl-hHb2SExtk28",
 "y":"hHkBzViT1la_4kDJH473CyRW_LGDfr-NWalZYFT5Uzs"}""".replace("\n", "")
                .replace(" ", "")

            // Sandbox signing key
            val sandboxSig = """{"kty":"EC","crv":"P-256","use":"sig",
 "kid":"b4f69623",
 "x":"vmioGYO27qS8aZPLg_EBbIvqlfNhfLLmhp6-wyOW9rQ",
 "y":"3T9k0eS1y2wUafKZcJYZQ_ZwcDn98H39KUhYZPfjxKI"}""".replace("\n", "")
                .replace(" ", "")
            // The raw strings above have their line breaks and indentation removed, so each key
            // goes out as single-line JSON, the same form as the production branch.
            sandboxEnc to sandboxSig
        }
    }

    /**
     * Builds the device enrollment request.
     */
    private fun buildDeviceEnrollRequest(deviceCerts: List<String>): DeviceEnrollRequestDto {
        return DeviceEnrollRequestDto(
            cryptographicKeys = CryptographicKeysDto(
                deviceCerts = deviceCerts,
                serviceKeys = buildServiceKeys()
            ),
            deviceInfo = buildDeviceInfo()
        )
    }

    /**
     * Builds the service keys list.
     */
    private fun buildServiceKeys(): List<ServiceKeyDto> {
        // These kids pair with the JWKs in provideEnvironmentKeys. Changing one without the other
        // makes enrollment reference a key the server side does not hold.
        val authKid = if (isProductionVisa()) SERVICE_KEY_AUTH_KID_PROD else SERVICE_KEY_AUTH_KID_UAT
        val encKid = if (isProductionVisa()) SERVICE_KEY_ENC_KID_PROD else SERVICE_KEY_ENC_KID_UAT

        return listOf(
            ServiceKeyDto(
                keyRef = KeyRefDto(use = "sig", kid = authKid),
                keyFun = "AUTHENTICITY"
            ),
            ServiceKeyDto(
                keyRef = KeyRefDto(use = "enc", kid = encKid),
                keyFun = "KEY_AGREEMENT"
            )
        )
    }

    /**
     * Builds the device information.
     */
    private fun buildDeviceInfo(): DeviceEnrollInfoDto {
        // A stored device key is reused; a new one is generated only when none is stored.
        val deviceId = KoardPrefsHelper.getDeviceKey(application)
            ?: KoardPrefsHelper.generateDeviceKey(application)

        return DeviceEnrollInfoDto(
            osType = "Android",
            model = Build.MODEL,
            id = deviceId,
            manufacturer = Build.MANUFACTURER
        )
    }

    /**
     * Gets the Android ID of the device.
     */
    private fun getDeviceId(): String {
        return Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)
    }

    // ==================== Enrollment ====================

    @WorkerThread
    suspend fun enrollDevice(): String {
        // Throws unless called off the main thread, before any state is read or changed.
        ThreadUtils.checkWorkerThread()
        // Refreshes readiness first so the developer-mode flag checked below reflects the device's
        // current setting.
        refreshReadinessChecks()

        val developerModeActive = _readinessState.value.isDeveloperModeEnabled
        if (developerModeActive) {
            throw KoardException(
                error = KoardError(
                    "Developer mode is enabled. Disable developer mode before enrolling device.",
                    KoardErrorType.KoardServiceErrorType.InvalidRequest
                )
            )
        }

        // The local prefs flag blocks re-enrollment until enrollment data is cleared, even if the
        // server or KiC state differs.
        if (KoardPrefsHelper.getIsDeviceVacEnrolled(application)) {
            throw KoardException(
                error = KoardError(
                    "Device already enrolled. Clear enrollment data before enrolling again.",
                    KoardErrorType.KoardServiceErrorType.InvalidRequest
                )
            )
        }

        val locationId = requireActiveLocation("enrolling device")

        // Marks the device enrolled locally when KiC reports it already is. A transaction config
        // fetch failure is only logged, so the enrollment still counts as successful.
        suspend fun syncAlreadyEnrolled(warning: String): String {
            KoardPrefsHelper.setIsDeviceVacEnrolled(application, true)
            _readinessState.update {
                it.copy(
                    certificateState = CertificateState.Generated,
                    enrollmentState = EnrollmentState.Enrolled,
                    thinClientState = ThinClientState.Started
                )
            }
            runCatching { getTransactionConfig() }.onFailure { KoardLog.w(it, warning) }
            return "Device already enrolled and synchronized."
        }

        // From here on, failures are returned as message text and recorded in readiness state
        // instead of thrown. Only the checks above throw.
        return withContext(Dispatchers.IO) {
            try {
                // Enrolling is set before any work, and each branch below replaces it with
                // Enrolled or Failed.
                _readinessState.update { it.copy(enrollmentState = EnrollmentState.Enrolling) }
                KoardPrefsHelper.generateDeviceKey(application)

                val deviceCerts = ensureDeviceCertificates()
                KoardLog.d("device certs ready: count=%d", deviceCerts.size)
                val request = buildDeviceEnrollRequest(deviceCerts)

                // Step 1: Start timer for enroll_with_visa
                val enrollWithVisaMeasure =
                    timeEventLogger.startMeasure(KoardTimeEventLogger.EVENT_ENROLL_WITH_VISA_KOARD)

                // Step 2: Enroll with Koard API
                val apiResult = try {
                    // The finally block ends the timer whether this call returns or throws.
                    repository.enrollDevice(request, locationId)
                } finally {
                    // Stop this timer as soon as the Koard API enroll completes.
                    timeEventLogger.endMeasure(
                        KoardTimeEventLogger.EVENT_ENROLL_WITH_VISA_KOARD,
                        enrollWithVisaMeasure,
                        Bundle()
                    )
                }

                // The match is case-insensitive. The kid is null when no AUTHENTICITY key is
                // returned, and it is used only for logging.
                val kid = apiResult.response.deviceKeys
                    .firstOrNull { it.keyFun.equals("AUTHENTICITY", ignoreCase = true) }
                    ?.key?.kid

                KoardLog.d(
                    "Enroll API response from EnrollDevice: vacDeviceId=%s, xViaHint=%s, xRandomValue=%s, deviceAuthKid=%s",
                    apiResult.response.vacDeviceId,
                    apiResult.xViaHint,
                    apiResult.xRandomValue,
                    kid
                )

                // Step 3: Complete Visa enrollment
                val enrolledResponse =
                    Kic.completeVisaEnrollment(application, timeEventLogger, apiResult)

                // The flag is set only after Visa enrollment completes, so an earlier failure
                // leaves it false and a retry stays possible.
                KoardPrefsHelper.setIsDeviceVacEnrolled(application, true)

                val storedInfo = enrolledResponse.toStoredEnrollmentInfo()
                KoardLog.d("Device enrolled: %s", storedInfo.toDisplayString())

                _readinessState.update {
                    it.copy(
                        enrollmentState = EnrollmentState.Enrolled,
                        thinClientState = ThinClientState.Started
                    )
                }
                // A config fetch failure is logged and does not turn a completed enrollment into a
                // failure.
                runCatching { getTransactionConfig() }
                    .onFailure { KoardLog.w(it, "Failed to fetch transaction config after enrollment") }
                "Device enrolled successfully"

            } catch (e: KiCSdkException) {
                KoardLog.e(e, "KiC SDK exception during enrollment")
                val koardException = KicErrorMapper.map(e)
                val message = buildString {
                    append("Device enrollment failed: ")
                    append(koardException.error.shortMessage)
                    // This appends the error type's class name, for example " [InvalidRequest]".
                    koardException.error.errorType?.let { append(" [${it::class.simpleName}]") }
                }
                KoardLog.e("Mapped enrollment error: %s", message)
                _readinessState.update {
                    it.copy(
                        enrollmentState = EnrollmentState.Failed(message),
                        thinClientState = ThinClientState.NotStarted
                    )
                }
                message

            } catch (e: KoardException) {
                // AlreadyEnrolled is treated as success and synchronized rather than reported as a
                // failure.
                if (e.error.errorType == KoardErrorType.KicInitializeError.AlreadyEnrolled) {
                    KoardLog.i("Device already enrolled in KiC SDK. Synchronizing KoardMerchantSdk state.")
                    syncAlreadyEnrolled("Failed to fetch transaction config after already-enrolled sync")
                } else {
                    val message = buildString {
                        append("Device enrollment failed: ")
                        append(e.error.shortMessage)
                        e.error.errorType?.let { append(" [${it::class.simpleName}]") }
                    }
                    KoardLog.e(e, "Enrollment error details: %s", message)
                    _readinessState.update {
                        it.copy(
                            enrollmentState = EnrollmentState.Failed(message),
                            thinClientState = ThinClientState.NotStarted
                        )
                    }
                    message
                }
            } catch (e: Exception) {
                val msg = e.message?.trim().orEmpty()

                // The message must match exactly after trimming, so any other init code falls
                // through to the failure branch. Unlike syncAlreadyEnrolled, this path does not
                // fetch the transaction config.
                if (msg == "KiC init failed: 1") {
                    // Use INFO instead of ERROR for "already enrolled" case
                    KoardLog.i("Device already enrolled in KiC SDK (init error 1). Synchronizing KoardMerchantSdk state.")
                    KoardPrefsHelper.setIsDeviceVacEnrolled(application, true)
                    _readinessState.update {
                        it.copy(
                            certificateState = CertificateState.Generated,
                            enrollmentState = EnrollmentState.Enrolled,
                            thinClientState = ThinClientState.Started
                        )
                    }
                    "Device already enrolled and synchronized."
                } else {
                    // Produces text such as "Device enrollment failed: IOException: timeout |
                    // Caused by: SocketException: reset". Only the first cause is included.
                    val details = buildString {
                        append("Device enrollment failed: ")
                        append(e::class.simpleName ?: "Exception")
                        append(": ")
                        append(e.message ?: "no error message")
                        e.cause?.let { cause ->
                            append(" | Caused by: ")
                            append(cause::class.simpleName)
                            cause.message?.let { append(": $it") }
                        }
                    }
                    KoardLog.e(e, "Enrollment exception details: %s", details)
                    _readinessState.update {
                        it.copy(
                            enrollmentState = EnrollmentState.Failed(details),
                            thinClientState = ThinClientState.NotStarted
                        )
                    }
                    details
                }
            }
        }
    }

    /**
     * Purpose:
     * - Clears enrollment state and forces re-enrollment by clearing certificates and disabling enrollment flag.
     *
     * Behavior:
     * - Resets device enrollment flag, device certificates, enrollment details and transaction config.
     * - Regenerates device certificates.
     * - Updates readiness state for enrollment flow.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Device certificates are refreshed and enrollment is re-initialized.
     */
    @WorkerThread
    suspend fun refreshDeviceCertificates(): String? {
        // The thread check runs before any preference is cleared, so a call on the wrong thread
        // fails before storage changes.
        ThreadUtils.checkWorkerThread()
        KoardPrefsHelper.setIsDeviceVacEnrolled(application, false)
        KoardPrefsHelper.clearDeviceCerts(application)
        KoardPrefsHelper.clearEnrollmentDetails(application)
        KoardPrefsHelper.clearTransactionConfig(application)

        // Storage is wiped before readiness moves to Generating, and regeneration starts only
        // after that. hasActiveLocation is read back from preferences after the clears above, so
        // it reflects whatever they left in place.
        _readinessState.update { currentState ->
            currentState.copy(
                certificateState = CertificateState.Generating,
                enrollmentState = EnrollmentState.NotEnrolled,
                thinClientState = ThinClientState.NotStarted,
                hasActiveLocation = KoardPrefsHelper.getActiveLocationID(application) != null
            )
        }

        // This call returns its result unchanged to the caller.
        return initializeDeviceCertificates(true)
    }

    /**
     * Purpose:
     * - Provides access to stored device certificate chain strings.
     *
     * Behavior:
     * - Reads certificates from preferences.
     * - Returns null if no certificates are stored.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives the device certificate list when available.
     */
    fun getDeviceCertificates(): List<String>? {
        return KoardPrefsHelper.getDeviceCerts(application)
    }

    /**
     * Purpose:
     * - Indicates whether device certificates have been generated and stored.
     *
     * Behavior:
     * - Reads certificates from preferences.
     * - Returns true when a non-empty list is present.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives true if certificates exist, otherwise false.
     */
    fun isCertificateGenerated(): Boolean {
        val deviceCerts = KoardPrefsHelper.getDeviceCerts(application)
        // Null and an empty list both count as not generated.
        return !deviceCerts.isNullOrEmpty()
    }

    /**
     * Purpose:
     * - Returns the stored device key.
     *
     * Behavior:
     * - Reads the device key from preferences.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives the device key or null if not stored.
     */
    fun getStoredDeviceId(): String? {
        return KoardPrefsHelper.getDeviceKey(application)
    }

    /**
     * Purpose:
     * - Returns the stored X-Via hint.
     *
     * Behavior:
     * - Reads the X-Via hint from preferences.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives the X-Via hint or null if not stored.
     */
    fun getXViaHint(): String? {
        return KoardPrefsHelper.getXViaHint(application)
    }

    /**
     * Purpose:
     * - Returns the stored x-random-value.
     *
     * Behavior:
     * - Reads the x-random-value from preferences.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives the x-random-value or null if not stored.
     */
    fun getXRandomValue(): String? {
        return KoardPrefsHelper.getXRandomValue(application)
    }

    /**
     * Purpose:
     * - Returns the stored VAC device ID.
     *
     * Behavior:
     * - Reads the VAC device ID from preferences.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives the VAC device ID or null if not stored.
     */
    fun getVacDeviceId(): String? {
        return KoardPrefsHelper.getVacDeviceId(application)
    }

    /**
     * Purpose:
     * - Returns the stored device keys JSON.
     *
     * Behavior:
     * - Reads the device keys JSON from preferences.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives the device keys JSON or null if not stored.
     */
    fun getDeviceKeysJson(): String? {
        return KoardPrefsHelper.getDeviceKeysJson(application)
    }

    /**
     * Purpose:
     * - Returns the stored server encryption public key.
     *
     * Behavior:
     * - Reads the server encryption public key from preferences.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives the server enc public key or null if not stored.
     */
    fun getServerEncPub(): String? {
        return KoardPrefsHelper.getServerEncPub(application)
    }

    /**
     * Purpose:
     * - Returns the stored server authentication public key.
     *
     * Behavior:
     * - Reads the server authentication public key from preferences.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives the server auth public key or null if not stored.
     */
    fun getServerAuthPub(): String? {
        return KoardPrefsHelper.getServerAuthPub(application)
    }

    /**
     * Purpose:
     * - Checks if developer mode is enabled on the device.
     *
     * Behavior:
     * - Reads Settings.Global key at read time via ContentResolver.
     * - Returns false if the key is missing or cannot be read.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives true if developer mode is enabled, otherwise false.
     */
    fun isDeveloperModeEnabled(): Boolean {
        return try {
            // A missing key yields the default 0. Only an exact value of 1 counts as enabled.
            Settings.Global.getInt(
                application.contentResolver,
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                0
            ) == 1
        } catch (e: Exception) {
            // Any failure to read the setting is reported as developer mode off.
            false
        }
    }

    /**
     * Purpose:
     * - Re-evaluates readiness-related checks and updates the readiness state.
     *
     * Behavior:
     * - Re-checks whether the kernel app is installed and whether developer mode is enabled.
     * - Returns true when the kernel app is installed and developer mode is off; otherwise returns false.
     *
     * Parameters:
     * - None.
     *
     * Outcome:
     * - Readiness state is updated with the kernel app and developer mode flags.
     * - Returns false if the checks fail.
     */
    @WorkerThread
    suspend fun refreshReadinessChecks(): Boolean = withContext(Dispatchers.IO) {
        // This check runs after withContext has already moved execution to Dispatchers.IO.
        ThreadUtils.checkWorkerThread()

        try {
            val kernelApp = isKernelAppInstalled()
            val devMode = isDeveloperModeEnabled()

            _readinessState.update { currentState ->
                currentState.copy(
                    kernelAppInstalled = kernelApp,
                    isDeveloperModeEnabled = devMode,
                )
            }

            KoardLog.d("Readiness checks refreshed: kernelApp=$kernelApp, devMode=$devMode")
            // Ready only when the kernel app is installed and developer mode is off. For example,
            // kernelApp=true and devMode=false gives true, while true and true gives false.
            return@withContext kernelApp && !devMode

        } catch (e: Exception) {
            KoardLog.e(e, "Failed to refresh readiness checks")
            // On failure the readiness state is left as it was. Only the return value reports the
            // problem.
            return@withContext false
        }
    }

    /**
     * Purpose:
     * - Checks if the device is eligible for KiC VAC enrollment.
     *
     * Behavior:
     * - Calls the KiC Thin Client SDK to check device eligibility.
     * - Returns a KoardKiCEligibility object with eligibility status and any failure reasons.
     * - Eligibility check only valid on Android 12 (API 31) or higher.
     *
     * Returns:
     * - KoardKiCEligibility with isEligible flag and failureList set.
     *
     * Throws:
     * - KoardException with VACEligibilityError if not running on Android 12+ or if check fails.
     */
    @WorkerThread
    @Suppress("UNCHECKED_CAST")
    suspend fun checkKiCEligibility(): KoardKiCEligibility {
        ThreadUtils.checkWorkerThread()

        // This check sits outside the try, so the version error reaches the caller as is and is
        // not rewrapped with the "Failed to check" prefix. VERSION_CODES.S is API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            throw KoardException(
                error = KoardError(
                    shortMessage = "KiC eligibility check requires Android 12 (API 31) or higher. Current version: ${Build.VERSION.SDK_INT}",
                    errorType = KoardErrorType.VACEligibilityError
                )
            )
        }

        try {
            val thinClient = KiCThinClient.getInstance()

            val result = thinClient.getKiCEligibility(application.applicationContext)

            KoardLog.d("KiC eligibility check result: $result")

            // The cast only checks that the value is a Set; element types are not checked. A
            // missing or null "FailureList" becomes an empty set, and that counts as eligible. A
            // non-Set value throws ClassCastException, which the catch below rewraps as
            // VACEligibilityError.
            val failureList = result["FailureList"] as Set<Int>? ?: emptySet()
            // Eligibility depends only on the failure list being empty. No other entry in the
            // result is consulted.
            val isEligible = failureList.isEmpty()

            return KoardKiCEligibility(
                isEligible = isEligible,
                failureList = failureList
            )

        } catch (e: Exception) {
            KoardLog.e(e, "Failed to check KiC eligibility")
            // Only the original exception's message text is carried into the new error.
            throw KoardException(
                error = KoardError(
                    shortMessage = "Failed to check KiC eligibility: ${e.message}",
                    errorType = KoardErrorType.VACEligibilityError
                )
            )
        }
    }

    /**
     * Purpose:
     * - Clears enrollment-related state so the device can be re-enrolled cleanly.
     *
     * Behavior:
     * - Logs a warning if the device is currently marked enrolled.
     * - Clears the stored enrollment state.
     * - Updates readiness state to not-enrolled and idle certificate generation.
     * - **Does NOT** deprovision the device on Visa's backend; only local state is wiped.
     *   Call [unenrollDevice] if backend deprovisioning is also required.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Enrollment state is cleared and readiness indicates a fresh enrollment is required.
     */
    fun clearEnrollmentState() {
        // This is a warning only. Local state is cleared whether or not the device is marked
        // enrolled.
        if (KoardPrefsHelper.getIsDeviceVacEnrolled(application)) {
            KoardLog.w(
                "clearEnrollmentState() called while device is marked enrolled. " +
                    "Local state will be wiped but the VAC device will NOT be deprovisioned " +
                    "on Visa's backend. Call unenrollDevice() if you also need backend deprovision."
            )
        }
        KoardPrefsHelper.clearEnrollmentState(application)

        // Unlike refreshDeviceCertificates, this leaves certificateState at Idle and does not
        // touch hasActiveLocation.
        _readinessState.update { currentState ->
            currentState.copy(
                certificateState = CertificateState.Idle,
                enrollmentState = EnrollmentState.NotEnrolled,
                thinClientState = ThinClientState.NotStarted
            )
        }
    }

    /**
     * Purpose:
     * - Unenrolls the device from Visa's backend, then clears all local enrollment state.
     *
     * Behavior:
     * - If no VAC device ID is stored, only the local enrollment state is cleared.
     * - Otherwise calls the KiC Thin Client SDK to unenroll the device on Visa's backend using the
     *   stored VAC device ID. This step is best-effort: if the call fails or returns a non-success
     *   status, the problem is logged and local state is still cleared.
     * - After the backend call (success or failure), clears the local enrollment state and resets
     *   the readiness state.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Returns:
     * - A human-readable status message describing what happened.
     *
     * Exceptions:
     * - Backend failures are not thrown; local cleanup always completes.
     */
    @WorkerThread
    suspend fun unenrollDevice(): String {
        // The thread check runs on the caller's thread before switching to Dispatchers.IO. In
        // refreshReadinessChecks it runs after the switch.
        ThreadUtils.checkWorkerThread()

        return withContext(Dispatchers.IO) {
            val vacDeviceId = KoardPrefsHelper.getVacDeviceId(application)

            // A blank ID is treated the same as a missing one. The backend call is skipped and
            // only local state is cleared.
            if (vacDeviceId.isNullOrBlank()) {
                KoardLog.d("No vacDeviceId found — flushing local enrollment state only.")
                KoardPrefsHelper.clearEnrollmentState(application)
                // This is the same readiness reset used after a backend unenroll, so both paths
                // leave observers in one identical state.
                _readinessState.update { currentState ->
                    currentState.copy(
                        certificateState = CertificateState.Idle,
                        enrollmentState = EnrollmentState.NotEnrolled,
                        thinClientState = ThinClientState.NotStarted
                    )
                }
                return@withContext "Local enrollment state cleared (device was not fully enrolled)."
            }

            // --- Backend deprovision (best-effort) ---
            var backendMessage: String? = null
            // Every backend outcome (success, non-success status or exception) falls through to
            // the local cleanup below. No backend failure is thrown to the caller.
            try {
                KoardLog.d("Attempting to unenroll device from KiC Thin Client. vacDeviceId=%s", vacDeviceId)
                val thinClient = KiCThinClient.getInstance()
                val response = thinClient.unenrollDevice(application, vacDeviceId)

                KoardLog.i("Unenroll response: statusCode=%s", response.statusCode)

                // A null statusCode never equals the success code, so it is treated as a failure.
                // fromCode is then given -1 in its place.
                if (response.statusCode != UnenrollDeviceStatus.Success.code) {
                    val statusDesc = UnenrollDeviceStatus.fromCode(response.statusCode ?: -1)
                    backendMessage = "Visa backend unenroll returned status ${statusDesc}"
                    KoardLog.w(backendMessage)
                }
            } catch (e: Exception) {
                // The message falls back to "Unknown error" when the exception has none, so the
                // returned text always states a reason.
                backendMessage = "Visa backend unenroll failed: ${e.message ?: "Unknown error"}"
                KoardLog.w(e, backendMessage)
                // Best-effort: proceed with local cleanup regardless
            }

            // --- Local cleanup ---
            KoardPrefsHelper.clearEnrollmentState(application)
            KoardLog.d("Local enrollment state cleared.")

            _readinessState.update { currentState ->
                currentState.copy(
                    certificateState = CertificateState.Idle,
                    enrollmentState = EnrollmentState.NotEnrolled,
                    thinClientState = ThinClientState.NotStarted
                )
            }

            // backendMessage is set only by a non-success status or an exception. A null value
            // means the backend call reported success.
            return@withContext if (backendMessage != null) {
                "Device unenrolled locally. $backendMessage"
            } else {
                "Device unenrolled successfully."
            }
        }
    }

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

    /**
     * Start Thin Client. Caches the server keys and enrolls this device with Visa
     * using server-provided encryption/authentication public keys.
     * Requires an active location.
     *
     * It enables NFC transactions by:
     * - Caching server encryption and authentication public keys
     * - Preparing device KIC certificates
     * - Enrolling the device with Visa
     *
     * Must be called on a background thread (WorkerThread).
     *
     * @param serverEncPub RSA public key in PEM format received from the server
     * @param serverAuthPub RSA public key in PEM format received from the server
     */
    //region Timing Log wrapper - measuring thin-client/enroll flow
    @WorkerThread
    suspend fun enableNfcTransactionsAsync(
        serverEncPub: String,
        serverAuthPub: String
    ) {
        ThreadUtils.checkWorkerThread()
        // Resolved before the server keys are cached or any readiness state changes.
        val location = requireActiveLocation("enabling NFC transactions")
        // Cache server's public keys in preferences
        KoardPrefsHelper.setServerEncPub(application, serverEncPub)
        KoardPrefsHelper.setServerAuthPub(application, serverAuthPub)
        _readinessState.update { it.copy(enrollmentState = EnrollmentState.Enrolling) }
        // Start overall enableNfcTransactionsAsync Flow (End measure in a finally block)
        val enableTransactionsMeasureId = timeEventLogger.startMeasure(KoardTimeEventLogger.EVENT_ENABLE_NFC_TRANSACTIONS_TOTAL)

        // Captured before the try so the catch block can tell whether certificates were being
        // generated; when reusable certificates existed, a failure keeps the current
        // certificateState instead of marking it Failed.
        val hadReusableCerts = !KoardPrefsHelper.getDeviceCerts(application).isNullOrEmpty()
        try {
            if (!hadReusableCerts) {
                _readinessState.update { it.copy(certificateState = CertificateState.Generating) }
            }
            val deviceCerts = Kic.prepareDeviceCerts(
                application, serverEncPub, serverAuthPub, timeEventLogger,
                environment.visaCloudPosUrl
            )
            // An empty certificate list leaves certificateState unchanged, so it stays Generating
            // when new certificates were being prepared.
            if (deviceCerts.isNotEmpty()) {
                _readinessState.update { it.copy(certificateState = CertificateState.Generated) }
            }
            val enrollRequest = buildDeviceEnrollRequest(deviceCerts)

            //Call the enroll API and track the time
            val enrollWithVisaMeasure = timeEventLogger.startMeasure(KoardTimeEventLogger.EVENT_ENROLL_WITH_VISA_KOARD)
            // The inner finally ends the enroll measure even when enrollDevice throws; the
            // exception still reaches the outer catch.
            val result: DeviceEnrollApiResult = try {
                repository.enrollDevice(enrollRequest, location)
            } finally {
                timeEventLogger.endMeasure(KoardTimeEventLogger.EVENT_ENROLL_WITH_VISA_KOARD, enrollWithVisaMeasure, Bundle())
            }

            // Find the device authenticity key id for logging
            val deviceAuthKeyId = result.response.deviceKeys
                .firstOrNull { it.keyFun.equals("AUTHENTICITY", ignoreCase = true) }
                ?.key
                ?.kid
            KoardLog.d(
                "Enroll API response from enableNfcTransactionsAsync: vacDeviceId=%s, xViaHint=%s, xRandomValue=%s, deviceAuthKid=%s",
                result.response.vacDeviceId,
                result.xViaHint,
                result.xRandomValue,
                deviceAuthKeyId,
            )

            Kic.completeVisaEnrollment(
                application = application,
                timeEventLogger = timeEventLogger,
                apiResult = result
            )

            // Enrolled and Started are set together in one update, so observers never see one
            // without the other.
            _readinessState.update {
                it.copy(
                    enrollmentState = EnrollmentState.Enrolled,
                    thinClientState = ThinClientState.Started
                )
            }
        } catch (error: Throwable) {
            // A null message becomes "Unknown error", which is also the text carried by the Failed
            // states.
            val errorMessage = error.message ?: "Unknown error"
            // Only this exact message, ignoring surrounding whitespace, is swallowed; every other
            // error updates state to Failed and is rethrown.
            if (errorMessage.trim() == "KiC init failed: 1") {
                // KiC init failure code 1 is treated as an existing enrollment.
                KoardPrefsHelper.setIsDeviceVacEnrolled(application, true)
                _readinessState.update {
                    it.copy(
                        certificateState = CertificateState.Generated,
                        enrollmentState = EnrollmentState.Enrolled,
                        thinClientState = ThinClientState.Started
                    )
                }
            } else {
                _readinessState.update {
                    it.copy(
                        certificateState = if (!hadReusableCerts) {
                            CertificateState.Failed(errorMessage)
                        } else {
                            it.certificateState
                        },
                        enrollmentState = EnrollmentState.Failed(errorMessage),
                        thinClientState = ThinClientState.NotStarted
                    )
                }
                // Rethrown after the readiness update, so observers see the failure state before
                // the caller gets the exception.
                throw error
            }
        } finally {
            // Runs on success, on the tolerated init failure and on rethrow, so the total measure
            // is always closed once started.
            timeEventLogger.endMeasure(
                KoardTimeEventLogger.EVENT_ENABLE_NFC_TRANSACTIONS_TOTAL,
                enableTransactionsMeasureId,
                Bundle()
            )
        }
    }
    //endregion

    fun isDeviceProvisioned(): Boolean = false

    fun isAuthenticated(): Boolean {
        // Only the presence of a stored API key is checked, not whether it is still accepted.
        return KoardPrefsHelper.getApiKey(application) != null
    }

    fun isDeviceEnrolled(): Boolean {
        return KoardPrefsHelper.getIsDeviceVacEnrolled(application)
    }

    /**
     * Returns the enrollment details for the current merchant.
     */
    fun getEnrollmentDetails(): KoardEnrollmentDetails? =
        KoardPrefsHelper.getEnrollmentDetails(application)?.toPublicModel()

    /**
     * Fetches the transaction configuration: supported transaction types, currencies,
     * buttons, countries, languages and checksums. Returns null if the fetch fails.
     */
    suspend fun getTransactionConfig(): KoardTransactionConfig? = withContext(Dispatchers.IO) {
        // Any exception from the client is logged and turned into a null result instead of
        // reaching the caller.
        runCatching {
            KiCThinClient.getInstance().getTransactionConfig(application).run {
                // A response with no transactionConfig yields null. Missing lists and maps become
                // empty, and null map values become "", so callers never get null entries.
                transactionConfig?.let { config ->
                    KoardTransactionConfig(
                        transactionTypes = config.transactionTypes ?: emptyList(),
                        currencyCodes = config.currencyCodes ?: emptyList(),
                        supportedButtons = config.supportedButtons ?: emptyList(),
                        supportedCountries = config.supportedCountries
                            ?.mapValues { it.value ?: "" }
                            ?: emptyMap(),
                        supportedLanguages = config.supportedLanguages
                            ?.mapValues { it.value ?: "" }
                            ?: emptyMap(),
                        checksums = config.checksums
                            ?.mapValues { it.value?.toString() ?: "" } ?: emptyMap()
                    )
                }
            }
        }.onFailure {
            KoardLog.e(it, "Failed to fetch transaction config")
        }.getOrNull()
    }

    /**
     * Checks if NFC has been initialized on the current device
     * and the device is VAC enrolled.
     */
    fun isNfcSupported(): Boolean {
        // Both flags must be true; an initialized NFC stack on a device that is not VAC enrolled
        // counts as unsupported.
        return KoardPrefsHelper.getIsNfcInitialized(application) &&
            KoardPrefsHelper.getIsDeviceVacEnrolled(application)
    }

    /**
     * Retrieves transactions for the merchant's active location with pagination support.
     * @param limit Maximum number of transactions to return (default: 50)
     * @param offset Number of transactions to skip for pagination (default: 0)
     */
    @WorkerThread
    suspend fun getTransactions(
        limit: Int? = 50,
        offset: Int? = 0
    ): Result<KoardTransactionDetails> {
        ThreadUtils.checkWorkerThread()
        // The active location is resolved before the request, because its id scopes the
        // transactions that are returned.
        val locationId = requireActiveLocation(operationDescription = "fetching transactions")
        return repository.getTransactions(limit = limit, offset = offset, locationId = locationId)
    }

    /**
     * Retrieves all locations for the authenticated merchant.
     * Requires the SDK to be authenticated. On success the locations are cached
     * and the active location is synced from the cache.
     */
    @WorkerThread
    suspend fun getLocations(): Result<List<KoardLocation>> {
        ThreadUtils.checkWorkerThread()
        requireAuthenticated(operationDescription = "fetching locations")
        return repository.getLocations().onSuccess {
            // Only a successful fetch replaces the cache; a failed one keeps the previous list.
            locations = it
            // Must run after the cache assignment above, because the active location is synced
            // from the newly cached list.
            syncActiveLocationFromCache()
        }
    }

    /**
     * Retrieves merchant account details.
     */
    @WorkerThread
    suspend fun getMerchantAccount(): Result<KoardAccount> {
        ThreadUtils.checkWorkerThread()
        requireAuthenticated(operationDescription = "fetching merchant account")
        return repository.getMerchantAccount()
    }

    @WorkerThread
    suspend fun getLocation(locationId: String): Result<KoardLocation> {
        // The thread check runs before the authentication check, so a call on the wrong thread
        // fails before any auth work.
        ThreadUtils.checkWorkerThread()
        requireAuthenticated("fetching location details")
        return repository.getLocation(locationId)
    }

    @WorkerThread
    suspend fun getTerminal(terminalId: String): Result<KoardTerminal> {
        ThreadUtils.checkWorkerThread()
        requireAuthenticated("fetching terminal details")
        return repository.getTerminal(terminalId)
    }

    /**
     * Retrieve a transaction by ID.
     */
    @WorkerThread
    suspend fun getTransaction(transactionId: String): Result<KoardTransaction> {
        ThreadUtils.checkWorkerThread()
        // This lookup requires an active location rather than only authentication.
        requireActiveLocation("retrieving transaction details")
        return paymentRepository.getTransaction(transactionId)
    }

    /**
     * Encodes TransactionMetadata to a base64 string.
     *
     * @param metadata The transaction metadata to encode
     * @return Base64-encoded string representation of the metadata
     */
    private fun encodeTransactionMetadata(metadata: TransactionMetadata): String {
        val json = Json.encodeToString(metadata)
        // String.toByteArray uses UTF-8, and the standard Base64 alphabet is used with padding.
        return Base64.getEncoder().encodeToString(json.toByteArray())
    }

    /**
     * Converts an org.json.JSONObject to kotlinx.serialization JsonObject.
     */
    private fun JSONObject?.toJsonObject(): JsonObject? {
        return this?.let {
            // Converts by serializing to text and parsing again, and a null receiver yields null.
            Json.parseToJsonElement(it.toString()).jsonObject
        }
    }

    /**
     * Prevents overlapping tap flows so each tap request maps to one active KiC session.
     */
    private fun requireNoActiveTapTransaction(flowName: String) {
        // A finished transaction that is still stored does not block a new flow; only one that is
        // not yet terminated does.
        if (currentTransaction != null && !transactionTerminated) {
            throw KoardException(
                error = KoardError(
                    shortMessage = "$flowName cannot start because another tap transaction is already active.",
                    errorType = KoardErrorType.KoardServiceErrorType.InvalidRequest,
                ),
            )
        }
    }

    /**
     * Internal classification of tap-to-pay outcomes.
     * KiC reports certain non-complete callbacks as OnFailure even when the session
     * should continue, so tap flows need an explicit classification layer.
     */
    private enum class TapTerminalKind {
        NON_TERMINAL,
        COMPLETE,
        CANCELLED,
        DECLINED,
        FAILED,
    }

    private fun classifyTapResponse(response: KoardTransactionResponse): TapTerminalKind {
        return when (response.actionStatus) {
            KoardTransactionActionStatus.OnComplete -> TapTerminalKind.COMPLETE
            KoardTransactionActionStatus.OnFailure -> {
                when {
                    // Order matters: cancellation is checked first, so a cancelled response is
                    // never reported as a retryable failure or a decline.
                    isExplicitTapCancellation(response) -> TapTerminalKind.CANCELLED
                    // Retryable OnFailure callbacks map to NON_TERMINAL, so they are not treated
                    // as a final result.
                    isRetryableTapFailure(response) -> TapTerminalKind.NON_TERMINAL
                    // KiC cancellations can come back as declines, so we check for explicit
                    // signals before treating terminal decline responses as real decline results.
                    response.finalStatus is KoardTransactionFinalStatus.Decline -> TapTerminalKind.DECLINED
                    else -> TapTerminalKind.FAILED
                }
            }
            else -> TapTerminalKind.NON_TERMINAL
        }
    }

    /**
     * KiC reports certain non-complete callbacks as OnFailure even when the session
     * should continue, so tap flows need an explicit classification layer.
     */
    private fun isRetryableTapFailure(response: KoardTransactionResponse): Boolean {
        // A missing status code counts as retryable, so such an OnFailure is classified
        // NON_TERMINAL and the tap session keeps running.
        val statusCode = response.statusCode ?: return true
        return statusCode == 12 || statusCode == 42 || statusCode == 53
    }

    private fun isExplicitTapCancellation(response: KoardTransactionResponse): Boolean {
        if (isTapCancellationSignal(response)) {
            return true
        }

        // An Abort final status only counts as a cancellation when human-readable
        // cancellation cues exist.
        if (response.finalStatus != KoardTransactionFinalStatus.Abort) {
            return false
        }
        return response.hasTapCancellationText()
    }

    private fun isTapCancellationSignal(response: KoardTransactionResponse): Boolean {
        // A status code of 46 or 102, or any cancellation wording, counts as cancellation whatever
        // the final status is.
        return response.statusCode == 46 ||
                response.statusCode == 102 ||
                response.hasTapCancellationText()
    }

    private fun KoardTransactionResponse.hasTapCancellationText(): Boolean {
        // Null fields are dropped before joining, and the text is lowercased, so matching ignores
        // case and works when either field is absent.
        val text = listOfNotNull(displayMessage, statusCodeDescription)
            .joinToString(" ")
            .lowercase()
        return text.contains("cancel") || text.contains("cancelled") ||
                text.contains("canceled") || text.contains("user abort")
    }

    /**
     * When the user already requested cancel, turns a terminal response without a
     * backend transaction into an aborted cancellation response.
     */
    private fun markUserRequestedCancellation(response: KoardTransactionResponse): KoardTransactionResponse {
        if (!currentTransactionCancelRequested) {
            return response
        }

        // Responses that already carry a backend transaction are left unchanged.
        if (response.transaction != null) {
            return response
        }

        // Only OnComplete and OnFailure are rewritten; progress callbacks pass through even after
        // a cancel request.
        val isTerminalAfterCancelRequest =
            response.actionStatus == KoardTransactionActionStatus.OnComplete ||
                response.actionStatus == KoardTransactionActionStatus.OnFailure
        if (!isTerminalAfterCancelRequest) {
            return response
        }

        // For example, a displayMessage of "Card removed" becomes "Transaction cancelled: Card
        // removed", and a null one becomes "Transaction cancelled".
        return response.copy(
            readerStatus = KoardReaderStatus.readCancelled,
            displayMessage = listOfNotNull("Transaction cancelled", response.displayMessage).joinToString(": "),
            actionStatus = KoardTransactionActionStatus.OnFailure,
            finalStatus = KoardTransactionFinalStatus.Abort,
        )
    }

    /**
     * Maps a KiC PIN/CVM callback to a response carrying the PIN reader status.
     * Returns null when the callback is not a PIN/CVM step or is a cancellation,
     * decline or failure.
     */
    private fun pinCvmProgressResponse(
        rawResponse: TransactionResponseMessage,
        mappedResponse: KoardTransactionResponse
    ): KoardTransactionResponse? {
        val pinStatus = detectPinReaderStatus(rawResponse, mappedResponse) ?: return null
        // Cancellations, declines and failures return null here, so they are never turned into
        // in-progress PIN steps below.
        if (isExplicitTapCancellation(mappedResponse)) {
            return null
        }
        if (mappedResponse.finalStatus is KoardTransactionFinalStatus.Decline) {
            return null
        }
        if (mappedResponse.finalStatus is KoardTransactionFinalStatus.Failure) {
            return null
        }

        // A non-blank receipt counts as a backend transaction even when the mapped transaction is
        // null.
        val hasBackendTransaction =
            mappedResponse.transaction != null || !rawResponse.receipt.isNullOrBlank()
        if (hasBackendTransaction) {
            return mappedResponse.copy(readerStatus = pinStatus)
        }

        val isProgress = mappedResponse.actionStatus == KoardTransactionActionStatus.OnProgress
        val isPinOrCvmFailureProgress = mappedResponse.actionStatus == KoardTransactionActionStatus.OnFailure
        val isApprovedWithoutBackend =
            mappedResponse.actionStatus == KoardTransactionActionStatus.OnComplete &&
                mappedResponse.finalStatus is KoardTransactionFinalStatus.Approve
        // Any other action status, such as OnComplete without Approve, is not treated as a PIN/CVM
        // step.
        if (!isProgress && !isPinOrCvmFailureProgress && !isApprovedWithoutBackend) {
            return null
        }

        KoardLog.d(
            "Treating KiC PIN/CVM callback as in-progress: action=%s statusCode=%s finalStatus=%s displayMessage=%s",
            mappedResponse.actionStatus,
            mappedResponse.statusCode,
            mappedResponse.finalStatus,
            mappedResponse.displayMessage,
        )
        // Without a backend transaction the callback is reported as still in progress.
        return mappedResponse.copy(
            readerStatus = pinStatus,
            actionStatus = KoardTransactionActionStatus.OnProgress,
            finalStatus = null,
        )
    }

    private suspend fun startKicTapFlow(
        activity: Activity,
        transaction: Transaction,
        flowName: String,
        requireBackendTransactionOnApproval: Boolean = true,
        onComplete: suspend (
            rawResponse: TransactionResponseMessage,
            mappedResponse: KoardTransactionResponse
        ) -> KoardTransactionResponse = { _, response -> response }
    ): Flow<KoardTransactionResponse> {
        // This is created once per call and shared by every collection of the returned flow, so a
        // second collection treats its terminal response as already handled.
        var terminalHandled = false

        return KiCThinClient.getInstance().startTransaction(activity, transaction)
            // Emits mapped responses until the first terminal one, which is validated and passed to onComplete.
            .transformWhile { rawResponse ->
                val mappedResponse = mapTransactionResponse(rawResponse)
                val isTerminal = mappedResponse.actionStatus == KoardTransactionActionStatus.OnComplete ||
                    mappedResponse.actionStatus == KoardTransactionActionStatus.OnFailure
                // Only the first terminal response goes through validation and onComplete;
                // returning false right after it stops collecting, so later reader messages are
                // never mapped or emitted.
                if (isTerminal && !terminalHandled) {
                    terminalHandled = true
                    // The tap is over once its terminal response is handled, so the next tap flow
                    // can start.
                    transactionTerminated = true
                    clearTapTimeoutTimer()
                    emit(
                        onComplete(
                            rawResponse,
                            validateTerminalTapResponse(
                                flowName = flowName,
                                response = mappedResponse,
                                requireBackendTransactionOnApproval = requireBackendTransactionOnApproval
                            )
                        )
                    )
                    false
                } else {
                    emit(mappedResponse)
                    !isTerminal
                }
            }
            .onCompletion { cause ->
                if (cause != null && currentTransaction != null) {
                    KoardLog.w(
                        cause,
                        "%s tap flow ended abnormally; clearing transaction guard so next flow can start",
                        flowName
                    )
                    currentTransaction = null
                    transactionTerminated = true
                    currentTransactionCancelRequested = false
                    clearTapTimeoutTimer()
                }
            }
    }

    private fun validateTerminalTapResponse(
        flowName: String,
        response: KoardTransactionResponse,
        requireBackendTransactionOnApproval: Boolean
    ): KoardTransactionResponse {
        // A reader approval with no backend transaction becomes a failure unless the caller opts
        // out.
        val isTerminalApproveWithoutBackendData = if (!requireBackendTransactionOnApproval) {
            false
        } else {
            response.actionStatus == KoardTransactionActionStatus.OnComplete &&
                response.finalStatus is KoardTransactionFinalStatus.Approve &&
                response.transaction == null
        }

        if (!isTerminalApproveWithoutBackendData) {
            return response
        }

        val message = buildString {
            append("$flowName was approved by the reader, but no backend transaction data was returned.")
            // Blank reader texts are skipped so the message has no trailing spaces.
            response.displayMessage?.takeIf { it.isNotBlank() }?.let { append(" $it") }
            response.statusCodeDescription?.takeIf { it.isNotBlank() }?.let { append(" $it") }
        }

        KoardLog.e(
            "%s terminal approval did not include backend transaction data. statusCode=%s finalStatus=%s displayMessage=%s",
            flowName,
            response.statusCode,
            response.finalStatus,
            response.displayMessage
        )

        // copy keeps statusCode and the other fields, so callers still see the reader's codes on
        // the forced failure.
        return response.copy(
            actionStatus = KoardTransactionActionStatus.OnFailure,
            finalStatus = KoardTransactionFinalStatus.Failure,
            displayMessage = message
        )
    }

    private fun detectPinReaderStatus(
        rawResponse: TransactionResponseMessage,
        mappedResponse: KoardTransactionResponse
    ): KoardReaderStatus? {
        // Null parts are dropped and null display texts become empty, so matching runs over
        // whatever text is present, in lowercase.
        val searchableText = listOfNotNull(
            rawResponse.cvm?.toString(),
            rawResponse.extras?.toString(),
            rawResponse.displayMessagesList?.joinToString(" ") { displayMessage ->
                displayMessage.text ?: ""
            },
            mappedResponse.displayMessage,
            mappedResponse.statusCodeDescription
        )
            .joinToString(" ")
            .lowercase()

        // Spaces are removed so wording split by spacing still matches. For example, "not
        // provided" with two spaces is found as "notprovided".
        val compactSearchableText = searchableText.replace(" ", "")

        // Order matters because the last branch catches any "pin" or "cvm". For example,
        // "incorrect pin" must match first, or it would be reported as pinEntryRequested.
        return when {
            "incorrect" in searchableText &&
                ("pin" in searchableText || "pin" in compactSearchableText) ->
                KoardReaderStatus.pinIncorrect

            "bypass" in searchableText ->
                KoardReaderStatus.pinBypassed

            ("not provided" in searchableText || "notprovided" in compactSearchableText) &&
                "pin" in searchableText ->
                KoardReaderStatus.pinNotProvided

            "strong" in searchableText && "cvm" in searchableText ->
                KoardReaderStatus.strongCvm

            "pin ok" in searchableText ||
                "pin captured" in searchableText ||
                "pin entry completed" in searchableText ||
                "pinok" in compactSearchableText ->
                KoardReaderStatus.pinEntryCompleted

            "pin" in searchableText ||
                "online_pin" in searchableText ||
                "onlinepin" in compactSearchableText ||
                "cvm" in searchableText ||
                "cved" in searchableText ||
                "cardholder verification" in searchableText ->
                KoardReaderStatus.pinEntryRequested

            else -> null
        }
    }

    /**
     * Executes a sale transaction via the Tap to Pay (TTPR) flow.
     *
     * This method must be called from a worker thread; this is checked on entry.
     *
     * @param activity The current activity required for Visa's TTPR SDK
     * @param amount The transaction amount.
     * @param breakdown The breakdown of the final amount into its main components.
     * @param buttonProperties Optional button properties to pass to the Visa SDK. Ignored if null
     * or empty.
     * @param currency The currency of the transaction. ISO 4217 alpha-3 currency codes (e.g. USD,
     * EUR, GBP). Assumed to be USD by default.
     * @param eventId Optional event identifier recorded in the transaction metadata.
     * @param tapTimeoutMs Optional timeout duration in milliseconds. If positive, a tap timeout
     * timer is started for the flow.
     * @param transactionType The transaction type passed to the Visa SDK. "Payment" by default.
     * @param metadata Additional JSON metadata stored with the transaction metadata.
     * @return Flow of transaction responses
     * @throws KoardException if the SDK is not ready.
     */
    @WorkerThread
    @Suppress("unused")
    suspend fun sale(
        activity: Activity,
        amount: Int,
        breakdown: PaymentBreakdown? = null,
        buttonProperties: List<KoardButtonProperties>? = null,
        currency: String = "USD",
        eventId: String? = null,
        tapTimeoutMs: Long? = null,
        transactionType: String = "Payment",
        metadata: JSONObject? = null
    ): Flow<KoardTransactionResponse> {
        ThreadUtils.checkWorkerThread()
        // Readiness is refreshed before it is read, so the decision uses current checks rather than
        // a stale state.
        refreshReadinessChecks()
        val readiness = _readinessState.value
        readiness.notReadyReason()?.let { reason ->
            KoardLog.w("Rejecting transaction: SDK not ready (${readiness.statusMessage}).")
            // The not-ready reason becomes the error type, so callers can branch on it rather than
            // parse the message.
            throw KoardException(error = KoardError(shortMessage = "SDK not ready: ${readiness.statusMessage}", errorType = reason))
        }
        val locationId = requireActiveLocation("starting a transaction")
        requireNoActiveTapTransaction("Sale")
        val internalMetadata = TransactionMetadata(
            locationId = locationId,
            amount = amount,
            breakdown = breakdown,
            currency = currency,
            eventId = eventId,
            type = "sale",
            apiKeyFingerprint = this.apiKeyFingerprint,
            env = environment.environmentName,
            metadata = metadata.toJsonObject()
        )
        val merchantCustomInfo = encodeTransactionMetadata(internalMetadata)
        // A fresh UUID is generated on every call, so retrying a sale never reuses a merchant
        // transaction ID.
        val merchantTransactionId = UUID.randomUUID().toString()
        // The amount is in cents and is passed as a plain integer string, e.g. 1250 becomes "1250"
        // for $12.50.
        val amountStr = amount.toString()
        KoardLog.d("Sale transaction: amount=$amount, currency=$currency, transactionType=$transactionType, eventId=$eventId")
        KoardLog.d("Merchant transaction ID: $merchantTransactionId")
        val transaction = Transaction(
            amount = amountStr,
            transactionType = transactionType,
            languageCode = "en",
            countryCode = "US",
            merchantTransactionID = merchantTransactionId
        ).apply {
            this.merchantCustomInfo = merchantCustomInfo
            // The alpha-3 code, e.g. "USD", is converted to its ISO 4217 numeric form.
            this.currencyCode = isoNumericCurrencyCode(currency)
            // A null or empty list leaves the Transaction's own button properties unchanged.
            buttonProperties?.takeIf { it.isNotEmpty() }?.let {
                this.buttonProperties = it.map { props -> props.toVisaButtonProperties() }
            }
        }
        // The per-transaction state is reset before the timer and tap flow start. The
        // active-transaction check above runs first, so an existing transaction is never silently
        // overwritten.
        currentTransaction = transaction
        currentTransactionAmount = amount
        currentTransactionType = transactionType
        transactionTerminated = false
        currentTransactionCancelRequested = false
        // Only a positive timeout starts the tap timer; null, zero or a negative value runs the flow
        // with no timer. It starts after the state reset above, so it applies to this transaction.
        tapTimeoutMs?.takeIf { it > 0 }?.let(::startTapTimeoutTimer)
        // A failure to enable the foreground service is only logged; the tap flow still starts.
        runCatching {
            val thinClient = KiCThinClient.getInstance()
            val foregroundResponse = thinClient.setForegroundService(true, application.applicationContext)
            KoardLog.d("Sale: ensured TTPR foreground service: statusCode=%s message=%s", foregroundResponse.statusCode, foregroundResponse.statusMessage)
        }.onFailure { t ->
            KoardLog.w(t, "Sale: setForegroundService(true) failed")
        }
        KoardLog.d("Transaction: amount=%s type=%s currency=%s merchantTxnId=%s", transaction.amount, transaction.transactionType, transaction.currencyCode, transaction.merchantTransactionID)
        return startKicTapFlow(activity, transaction, flowName = "Sale")
    }

    /**
     * Starts a preauthorization through the tap-to-pay flow.
     *
     * @param activity Host activity for the tap flow
     * @param amount Transaction amount
     * @param breakdown Optional payment breakdown
     * @param buttonProperties Optional button properties for the tap UI
     * @param currency Currency code (default: "USD")
     * @param eventId Optional terminal event identifier for correlating transactions.
     * @param tapTimeoutMs Maximum wait after the reader opens before the sale is auto-cancelled.
     *  `null` (the default) disables the timer.
     * @param metadata Optional caller-owned JSON metadata forwarded to transaction processing.
     * @return Flow of KoardTransactionResponse updates from tap-to-pay.
     * @throws KoardException if the SDK is not ready or preconditions are not met
     */
    @WorkerThread
    suspend fun preauth(
        activity: Activity,
        amount: Int,
        breakdown: PaymentBreakdown? = null,
        buttonProperties: List<KoardButtonProperties>? = null,
        currency: String = "USD",
        eventId: String? = null,
        tapTimeoutMs: Long? = null,
        metadata: JSONObject? = null
    ): Flow<KoardTransactionResponse> {
        // @WorkerThread is only a lint hint, so the thread is also checked at runtime before any
        // state is read or changed.
        ThreadUtils.checkWorkerThread()
        // Refresh readiness checks, then read the current state
        refreshReadinessChecks()
        // Readiness is read only after the refresh, so the decision uses fresh checks rather than
        // the initial value.
        val currentState = _readinessState.value

        // Reject if the SDK is not ready
        currentState.notReadyReason()?.let { error ->
            KoardLog.w("Rejecting transaction: SDK not ready (${currentState.statusMessage}).")
            // A not-ready SDK throws at call time, before any Flow is returned, so no tap flow
            // ever starts.
            throw KoardException(
                error = KoardError("SDK not ready: ${currentState.statusMessage}", error)
            )
        }

        // Require an active location
        val locationUuid = requireActiveLocation("starting a transaction")

        // Reject if a tap transaction is already active
        requireNoActiveTapTransaction("Preauth")

        // Build transaction metadata for embedding inside merchantCustomInfo
        val transactionMetadata = TransactionMetadata(
            locationId = locationUuid,
            type = "auth",
            amount = amount,
            breakdown = breakdown,
            currency = currency,
            eventId = eventId,
            apiKeyFingerprint = apiKeyFingerprint,
            env = environment.environmentName,
            metadata = metadata.toJsonObject()
        )
        val metadataJson = encodeTransactionMetadata(transactionMetadata)

        // Generate unique merchant transaction ID
        val merchantTransactionId = UUID.randomUUID().toString()

        // Amount as a plain integer string
        val amountString = amount.toString()

        KoardLog.d("Preauth transaction: amount=$amount, currency=$currency, type=auth, eventId=$eventId")

        KoardLog.d("Merchant transaction ID: $merchantTransactionId")

        // Create transaction with fixed settings

        val transaction = Transaction(
            amount = amountString,
            purchaseDescription = "Payment",
            languageCode = "en",
            countryCode = "US",
            merchantTransactionID = merchantTransactionId,
        ).apply {
            // Location, amount, breakdown, event ID and caller metadata travel with the
            // transaction inside merchantCustomInfo as one encoded string.
            merchantCustomInfo = metadataJson
            // An empty list is treated like null, and the transaction keeps its own button
            // properties.
            buttonProperties?.takeIf { it.isNotEmpty() }?.let { properties ->
                this.buttonProperties = properties.map { it.toVisaButtonProperties() }
            }
        }

        // Store transaction context
        currentTransaction = transaction
        // The context is stored only after both the location check and the active-transaction
        // check pass. A rejected call therefore leaves the previous context in place.
        currentTransactionAmount = amount
        currentTransactionType = DEFAULT_PAYMENT_TYPE
        // Both flags are cleared for each new preauth, so a termination or cancel request from an
        // earlier transaction cannot carry over to this one.
        transactionTerminated = false
        currentTransactionCancelRequested = false
        // Start timeout after validation.
        if (tapTimeoutMs != null && tapTimeoutMs > 0L) {
            // The timer starts only after every check has passed and the context is stored, so a
            // rejected call never leaves a timer running. A null, zero or negative timeout means
            // no timer at all.
            startTapTimeoutTimer(tapTimeoutMs)
        }

        KoardLog.d("Transaction: amount=%s type=%s currency=%s merchantTxnId=%s", transaction.amount, transaction.transactionType, transaction.currencyCode, transaction.merchantTransactionID)

        // The timer and the returned flow both see the context stored above.
        return startKicTapFlow(activity, transaction, "Preauth")
    }

    /**
     * Incrementally authorizes an additional amount for a preauthorized transaction.
     *
     * @param transactionId The ID of the original preauthorized transaction
     * @param amount Transaction amount
     * @param eventId Optional terminal event identifier for correlating transactions.
     * @return Result with authorized transaction or error
     */
    @WorkerThread
    suspend fun incrementalAuth(
        transactionId: String,
        amount: Int,
        eventId: String? = null,
    ): Result<KoardTransaction> {
        ThreadUtils.checkWorkerThread()
        // This call is made only for its check, and the returned location ID is not used. Unlike
        // preauth, readiness is not refreshed here.
        requireActiveLocation("performing incremental authorization")
        KoardLog.d("Incremental auth: transactionId=$transactionId, amount=$amount, eventId=$eventId")
        // Repository failures come back inside the Result rather than as a thrown exception from
        // this call.
        return paymentRepository.authPayment(
            transactionId = transactionId,
            amount = amount,
            eventId = eventId,
        )
    }

    /**
     * Reverses a preauthorized transaction.
     *
     * @param transactionId The original transaction ID to reverse
     * @param amount Optional partial amount; null = full reversal
     * @param eventId Optional terminal event identifier for correlating transactions.
     * @return Result with reversed transaction or error
     */
    @WorkerThread
    suspend fun reverse(
        transactionId: String,
        amount: Int? = null,
        eventId: String? = null,
    ): Result<KoardTransaction> {
        ThreadUtils.checkWorkerThread()
        requireActiveLocation("reversing a transaction")
        KoardLog.d("Reverse: transactionId=$transactionId, amount=$amount, eventId=$eventId")
        return paymentRepository.reversePayment(
            transactionId = transactionId,
            amount = amount,
            eventId = eventId,
        )
    }

    /**
     * Refunds a transaction.
     *
     * @param transactionId The original transaction ID to refund
     * @param amount Optional partial amount; null = full refund
     * @param eventId Optional terminal event identifier for correlating transactions.
     * @param metadata Optional caller-owned JSON metadata forwarded to transaction processing.
     * @return Result with refunded transaction or error
     */
    @WorkerThread
    suspend fun refund(
        transactionId: String,
        amount: Int? = null,
        eventId: String? = null,
        metadata: JSONObject? = null,
    ): Result<KoardTransaction> {
        ThreadUtils.checkWorkerThread()
        requireActiveLocation("refunding a transaction")
        KoardLog.d("Refund: transactionId=$transactionId, amount=$amount, eventId=$eventId")
        return paymentRepository.refundPayment(
            transactionId = transactionId,
            amount = amount,
            eventId = eventId,
            metadata = metadata.toJsonObject(),
        )
    }

    /**
     * Issues a refund that requires a tap, delegating to [refundEmv]. Only valid with
     * withTap = true; a non-tap refund uses the overload without an Activity.
     */
    @WorkerThread
    suspend fun refund(
        activity: Activity,
        transactionId: String,
        amount: Int,
        withTap: Boolean,
        breakdown: PaymentBreakdown? = null,
        buttonProperties: List<KoardButtonProperties>? = null,
        currency: String = "USD",
        eventId: String? = null,
        metadata: JSONObject? = null
    ): Flow<KoardTransactionResponse>? {
        // require throws IllegalArgumentException when withTap is false, so this overload never
        // starts a non-tap refund.
        require(withTap) {
            "The Activity refund overload is only for withTap=true; " +
                    "use refund(transactionId, ...) for a non-tap refund."
        }
        return refundEmv(
            activity = activity,
            transactionId = transactionId,
            amount = amount,
            breakdown = breakdown,
            buttonProperties = buttonProperties,
            currency = currency,
            eventId = eventId,
            metadata = metadata
        )
    }

    /**
     * Cancels the active transaction, if any.
     *
     * Returns Result.failure if there is no active transaction or the underlying SDK call fails.
     */
    @WorkerThread
    suspend fun cancelTransaction(): Result<Unit> {
        // Switching to Dispatchers.IO first means the worker-thread check runs on an IO thread and
        // passes, whatever thread the caller used.
        return withContext(Dispatchers.IO) {
            ThreadUtils.checkWorkerThread()
            // The tap timeout is cleared before the null check, so it stops even when there is no
            // transaction to cancel.
            clearTapTimeoutTimer()
            try {
                val transaction = currentTransaction
                if (transaction == null) {
                    KoardLog.w("No active transaction to cancel")
                    return@withContext Result.failure(
                        KoardException(
                            error = KoardError(
                                shortMessage = "No active transaction to cancel",
                                errorType = KoardErrorType.KoardServiceErrorType.InvalidRequest
                            )
                        )
                    )
                }

                KoardLog.d(
                    "Canceling transaction: amount=${currentTransactionAmount}, " +
                            "type=${currentTransactionType}"
                )
                // The flag is set before the KiC call, so if that call throws, it stays true while
                // currentTransaction is still set.
                currentTransactionCancelRequested = true

                KiCThinClient.getInstance().cancelTransaction(application)

                // This is cleared only after the KiC cancel returns without throwing. On failure
                // the transaction stays recorded, so a later cancel call can try again.
                currentTransaction = null

                KoardLog.d("Transaction canceled successfully")
                Result.success(Unit)
            } catch (e: Exception) {
                KoardLog.e(e, "Failed to cancel transaction")
                Result.failure(
                    KoardException(
                        error = KoardError(
                            shortMessage = "Failed to cancel transaction: ${e.message}",
                            errorType = KoardErrorType.GeneralError
                        )
                    )
                )
            }
        }
    }

    /**
     * Clears the current transaction state and unbinds the TTPR kernel service.
     *
     * Internal state is cleared before unbinding; if unbinding throws, the error is logged
     * and returned as Result.failure.
     */
    @WorkerThread
    suspend fun resetKernelService(): Result<Unit> {
        return withContext(Dispatchers.IO) {
            ThreadUtils.checkWorkerThread()
            KoardLog.d("resetKernelService: clearing transaction guard and unbinding TTPR service")
            // State is cleared before the unbind call so the SDK ends up reset whether or not
            // unbinding succeeds.
            currentTransaction = null
            transactionTerminated = true
            currentTransactionCancelRequested = false
            clearTapTimeoutTimer()
            try {
                KiCThinClient.getInstance().unbindKernelService(application.applicationContext)
                Result.success(Unit)
            } catch (e: Exception) {
                // Internal state has already been cleared above; log and report the failure.
                KoardLog.w(e, "unbindKernelService threw (TTPR likely dead); internal state still cleared")
                Result.failure(
                    KoardException(
                        error = KoardError(
                            shortMessage = "Failed to unbind kernel service: ${e.message}",
                            errorType = KoardErrorType.GeneralError
                        )
                    )
                )
            }
        }
    }

    /**
     * Warms up the KiC SDK.
     *
     * Must be called from a worker thread (enforced via [ThreadUtils.checkWorkerThread]).
     * Returns the KiC prepare flow mapped to [KoardPrepareResponse] events.
     */
    @WorkerThread
    suspend fun prepare(): Flow<KoardPrepareResponse> {
        // Unlike cancelTransaction and resetKernelService, this check runs on the caller's own
        // dispatcher, because there is no withContext switch here.
        ThreadUtils.checkWorkerThread()
        KoardLog.d("prepare: warming up KiC SDK")
        val kicFlow = KiCThinClient.getInstance()
            .prepare(application.applicationContext)
        // Each KiC prepare event is converted as it is emitted. The returned flow emits only
        // KoardPrepareResponse values.
        return PrepareMappingFlow(kicFlow)
    }

    private fun startTapTimeoutTimer(tapTimeoutMs: Long) {
        // Any earlier timeout is cancelled first, so at most one tap timeout job is held at a
        // time.
        tapTimeoutJob?.cancel()
        tapTimeoutJob = sdkScope.launch { runTapTimeout(tapTimeoutMs) }
    }

    private fun clearTapTimeoutTimer() {
        tapTimeoutJob?.cancel()
        // Setting this to null makes repeated clears a no-op.
        tapTimeoutJob = null
    }

    /**
     * Waits out the tap timeout, then cancels the tap if it is still running.
     */
    private suspend fun runTapTimeout(tapTimeoutMs: Long) {
        delay(tapTimeoutMs)
        if (!hasActiveTapTransaction()) return
        KoardLog.w("Tap timed out after %d ms; cancelling transaction", tapTimeoutMs)
        // Dropped first, so cancelTransaction's clearTapTimeoutTimer does not cancel this job.
        tapTimeoutJob = null
        cancelTransaction()
    }

    /**
     * Captures a previously authorized payment through the payment repository.
     *
     * @param transactionId ID of the transaction to capture
     * @param amount Capture amount, or null
     */
    @WorkerThread
    suspend fun capture(
        transactionId: String,
        amount: Int?,
        breakdown: PaymentBreakdown?,
    ): Result<KoardTransaction> {
        ThreadUtils.checkWorkerThread()

        // This runs before the repository call, so a capture request is only sent once the
        // location requirement has been checked.
        requireActiveLocation("capturing a transaction")
        KoardLog.d("Capture: transactionId=$transactionId, amount=$amount")

        return paymentRepository.capturePayment(
            transactionId = transactionId,
            amount = amount,
            breakdown = breakdown,
        )
    }

    @WorkerThread
    suspend fun adjust(transactionId: String, type: AmountType, amount: Int? = null, percentage: Double? = null): Result<KoardTransaction> {
        ThreadUtils.checkWorkerThread()
        requireActiveLocation("adjusting a transaction tip")
        // Every type other than FIXED is sent as "percentage".
        val typeStr = if (type == AmountType.FIXED) "fixed" else "percentage"
        KoardLog.d("Adjust tip: transactionId=$transactionId, type=$typeStr, amount=$amount, percentage=$percentage")
        return paymentRepository.adjustTip(transactionId, typeStr, amount, percentage)
    }

    @WorkerThread
    suspend fun confirm(transactionId: String, confirm: Boolean, eventId: String? = null, amount: Int? = null, breakdown: PaymentBreakdown? = null): Result<KoardTransaction> {
        ThreadUtils.checkWorkerThread()
        requireActiveLocation("confirming a transaction")
        KoardLog.d("Confirm: transactionId=$transactionId, confirm=$confirm, eventId=$eventId")
        return paymentRepository.confirmPayment(transactionId, confirm, eventId, amount, breakdown)
    }

    @WorkerThread
    suspend fun completePartialAuth(
        activity: Activity,
        transactionId: String,
        amount: Int,
        breakdown: PaymentBreakdown? = null,
        buttonProperties: List<KoardButtonProperties>? = null,
        currency: String,
        eventId: String? = null,
        tapTimeoutMs: Long? = null,
    ): Flow<KoardTransactionResponse> {
        ThreadUtils.checkWorkerThread()
        // Readiness is refreshed before it is read, so the check uses current state rather than a
        // stale value; a not-ready SDK throws before any location or transaction work.
        refreshReadinessChecks()
        val readiness = _readinessState.value
        readiness.notReadyReason()?.let { reason ->
            KoardLog.w("Rejecting transaction: SDK not ready (${readiness.statusMessage}).")
            throw KoardException(error = KoardError("SDK not ready: ${readiness.statusMessage}", reason))
        }

        // Checks run in order: readiness, then active location, then no tap already running.
        val locationId = requireActiveLocation("completing partial auth")
        requireNoActiveTapTransaction("Partial auth completion")

        val originalTxn = paymentRepository.getTransaction(transactionId).getOrNull()
        // A failed or empty lookup is not an error here: the original type defaults to "sale", so
        // the completion runs as a sale.
        val originalType = originalTxn?.transactionType?.lowercase() ?: "sale"
        // An auth is completed as an auth; everything else is completed as a sale.
        val completionType = if (originalType == "auth") "auth" else "sale"
        KoardLog.d("Partial auth completion: originalType=$originalType → completionType=$completionType")

        val metadata = TransactionMetadata(
            locationId = locationId,
            amount = amount,
            breakdown = breakdown,
            currency = currency,
            eventId = eventId,
            type = completionType,
            apiKeyFingerprint = apiKeyFingerprint,
            env = environment.environmentName,
            partialAuthTransactionId = transactionId,
        )

        val merchantCustomInfo = encodeTransactionMetadata(metadata)
        // A new id is made on every call, so a retried completion is a separate merchant
        // transaction.
        val merchantTransactionId = UUID.randomUUID().toString()

        KoardLog.d("Partial auth completion: originalTxn=$transactionId, amount=$amount")

        val transaction = Transaction(
            amount = amount.toString(),
            transactionType = "Payment",
            languageCode = "en",
            countryCode = "US",
            merchantTransactionID = merchantTransactionId,
        ).apply {
            this.merchantCustomInfo = merchantCustomInfo
            // A null or empty list leaves the transaction's default buttons in place.
            if (buttonProperties != null && buttonProperties.isNotEmpty()) {
                this.buttonProperties = buttonProperties.map { it.toVisaButtonProperties() }
            }
        }

        // Per-transaction state is reset before the timer and tap flow start, so cancel or
        // terminate flags left by an earlier transaction cannot end this one.
        currentTransaction = transaction
        currentTransactionAmount = amount
        currentTransactionType = DEFAULT_PAYMENT_TYPE
        transactionTerminated = false
        currentTransactionCancelRequested = false

        // A null, zero or negative timeout starts no timer, and the tap waits without a time
        // limit.
        tapTimeoutMs?.let { timeout ->
            if (timeout > 0) {
                startTapTimeoutTimer(timeout)
            }
        }

        return startKicTapFlow(activity, transaction, "Partial auth completion")
    }

    @Deprecated(
        message = "Use sale() instead",
        replaceWith = ReplaceWith(
            expression = "sale(activity, amount, null, \"USD\", null, TransactionType.SALE)"
        )
    )
    @WorkerThread
    suspend fun startTransaction(
        activity: Activity,
        amount: String,
        paymentType: String = "Payment",
        isoLanguage: String = Locale.getDefault().language,
        isoCountry: String = Locale.getDefault().country,
        merchantTransactionId: String = UUID.randomUUID().toString(),
        merchantCustomInfo: String? = null,
        buttonProperties: List<KoardButtonProperties>? = null,
    ): Flow<KoardTransactionResponse> {
        ThreadUtils.checkWorkerThread()

        val transaction = Transaction(
            amount = amount,
            transactionType = paymentType,
            languageCode = "en",
            countryCode = "US",
            merchantTransactionID = merchantTransactionId,
        )

        // The field is assigned only when a value is given, so a null leaves the Transaction's own
        // default untouched.
        merchantCustomInfo?.let {
            transaction.merchantCustomInfo = it
        }

        // Add button properties if provided
        buttonProperties?.let { buttons ->
            if (buttons.isNotEmpty()) {
                // A null or empty list leaves buttonProperties unset rather than setting an empty
                // list.
                transaction.buttonProperties = buttons.map { it.toVisaButtonProperties() }
            }
        }

        KoardLog.d(
            "Transaction: amount=%s type=%s currency=%s merchantTxnId=%s",
            transaction.amount,
            transaction.transactionType,
            transaction.currencyCode,
            transaction.merchantTransactionID,
        )

        // Each response the client emits is mapped to a KoardTransactionResponse, one for one.
        return StartTransactionFlow(
            KiCThinClient.getInstance()
                .startTransaction(activity, transaction),
            this
        )
    }

    @WorkerThread
    suspend fun refundTransaction(
        transactionId: String,
        amount: Int? = null,
        eventId: String? = null
    ): Result<KoardTransaction> {
        ThreadUtils.checkWorkerThread()

        // Refunds need an active Location context.
        requireActiveLocation("refunding a transaction")

        return paymentRepository.refundPayment(transactionId, amount, eventId)
    }

    @WorkerThread
    suspend fun sendReceipt(
        transactionId: String,
        email: String?,
        phoneNumber: String?
    ): Result<PaymentOperationResponse> {
        ThreadUtils.checkWorkerThread()

        // The location check runs before the repository call, so no receipt request goes out
        // without an active Location.
        requireActiveLocation("sending a receipt")

        return repository.sendReceipt(transactionId, email, phoneNumber)
    }

    @WorkerThread
    suspend fun registerActivityForNfc(activity: Activity) {
        ThreadUtils.checkWorkerThread()

        KiCThinClient.getInstance().registerActivityForNFC(activity)
    }

    @WorkerThread
    suspend fun unregisterActivityForNfc(activity: Activity) {
        ThreadUtils.checkWorkerThread()
        // While a tap transaction is in flight, the NFC registration is left in place, because the
        // kernel may still be presenting Online PIN on this activity. Unregistering then would
        // pull NFC from under the running transaction, so the call just returns without
        // unregistering.
        if (hasActiveTapTransaction()) {
            KoardLog.d("Skipping unregisterActivityForNfc: tap in flight (kernel may be presenting Online PIN)")
            return
        }
        KiCThinClient.getInstance().unregisterActivityForNFC(activity)
    }

    /**
     * Update device location (same device, different location)
     *
     * This updates the backend device record's location association.
     *
     * Requires: newLocationId that the current device should be associated with
     */
    @WorkerThread
    suspend fun updateDevice(
        newLocationId: String
    ): Result<Unit> {
        // This must run off the main thread, matching @WorkerThread.
        ThreadUtils.checkWorkerThread()

        // Requires authentication, but not an active Location.
        requireAuthenticated("updating device location")

        // Get the current device ID from enrollment details, falling back to the stored one
        val enrollmentDetails = getEnrollmentDetails()
        // A blank device ID from enrollment details counts as absent and falls through to the
        // stored value. If both are null or blank, the result is null.
        val vacDeviceId = enrollmentDetails?.vacDeviceId?.takeIf { it.isNotBlank() }
            ?: KoardPrefsHelper.getVacDeviceId(application)?.takeIf { it.isNotBlank() }

        // A missing device ID is reported as a failed Result with InvalidRequest rather than
        // thrown, so callers handle it like any repository failure.
        if (vacDeviceId.isNullOrBlank()) {
            return Result.failure(
                KoardException(
                    error = KoardError(
                        "Device not enrolled. Cannot update location.",
                        KoardErrorType.KoardServiceErrorType.InvalidRequest
                    )
                )
            )
        }

        KoardLog.d("Updating device location to: $newLocationId with vacDeviceId: $vacDeviceId")
        return repository.updateDevice(vacDeviceId, newLocationId)
    }

    /**
     * Sets the active location for the device
     * @param locationId The location to set as active
     */
    @WorkerThread
    suspend fun setActiveLocation(locationId: String) {
        ThreadUtils.checkWorkerThread()
        val isEnrolled = KoardPrefsHelper.getIsDeviceVacEnrolled(application)
        val previousLocationId = KoardPrefsHelper.getActiveLocationID(application)

        // The device update runs only when the device is enrolled, a location was already stored
        // and the new one differs. A first-time set or a repeat of the same id skips straight to
        // saving.
        if (isEnrolled && previousLocationId != null && previousLocationId != locationId) {
            // This check runs before any state change, so a refused switch leaves the stored
            // location and the readiness state untouched.
            if (isDeveloperModeEnabled()) {
                KoardLog.w("Refusing location switch from $previousLocationId to $locationId: developer mode is enabled.")
                throw KoardException(
                    error = KoardError(
                        "Developer mode is enabled. Disable developer mode before switching locations.",
                        KoardErrorType.KoardServiceErrorType.InvalidRequest
                    )
                )
            }
            KoardLog.d("Device is enrolled and location is changing from $previousLocationId to $locationId. Updating device...")
            // The prior thin-client state is captured so that the finally block can restore it,
            // whether the update succeeds or throws.
            val previousThinClientState = _readinessState.value.thinClientState
            _readinessState.update { it.copy(thinClientState = ThinClientState.Starting) }
            try {
                // On failure this throws, so the new id is never saved and the previous location
                // stays active.
                updateDevice(locationId).onFailure { error ->
                    KoardLog.e(error, "Failed to update device location; not switching.")
                    // A KoardException is rethrown as is so its error type survives. Any other
                    // error is wrapped as UnexpectedError.
                    if (error is KoardException) {
                        throw error
                    } else {
                        throw KoardException(
                            cause = error,
                            error = KoardError(
                                "Failed to update device location: ${error.message}",
                                KoardErrorType.KoardServiceErrorType.UnexpectedError
                            )
                        )
                    }
                }.onSuccess {
                    KoardLog.d("Device location updated successfully")
                }
                // A failed config refresh is only logged and does not undo or block the switch,
                // since the device update already succeeded.
                runCatching { getTransactionConfig() }.onFailure { error ->
                    KoardLog.w(error, "Failed to refresh transaction config after location update")
                }
            } finally {
                _readinessState.update { it.copy(thinClientState = previousThinClientState) }
            }
        }

        KoardPrefsHelper.setActiveLocationID(application, locationId)
        KoardLog.d("Active location set to: $locationId")

        // The cached list is checked first. A fetched location is appended to the cache. If the
        // fetch fails, the active location becomes null, yet readiness is still set below.
        val location = locations.find { it.id == locationId } ?: getLocation(locationId).getOrNull()
            ?.also { locations = locations + it }
        _activeLocation.value = location
        _readinessState.update { it.copy(hasActiveLocation = true) }
    }

    /**
     * Maps KIC TransactionResponseMessage to KoardTransactionResponse.
     * Handles action, statusCode, displayMessages, finalStatus, and transactionId.
     */
    internal fun mapTransactionResponse(
        response: TransactionResponseMessage
    ): KoardTransactionResponse {
        val displayMessagesList = response.displayMessagesList
        // A decoded message id takes precedence. Otherwise the last non-blank raw message is used,
        // or null when there is none.
        val displayMessage = decodedKicDisplayMessage(response.displayMessagesList)
            ?: displayMessagesList
                ?.mapNotNull { it?.toString()?.takeIf { str -> str.isNotBlank() } }
                ?.lastOrNull()
        val actionStatus = mapActionStatus(response.action)
        val statusCode = response.statusCode
        val statusCodeDescription = statusCode?.let { mapStatusCodeToDescription(it) }
        val effectiveActionStatus = when {
            actionStatus != null -> actionStatus
            // The action from the response wins. Only when it is null does status 120 map to
            // OnComplete, and any other code leaves the action null.
            statusCode == PosStateStatus.PosStateComplete.code -> {
                KoardLog.d("Received action=null with PosStateComplete (120) — treating as OnComplete")
                KoardTransactionActionStatus.OnComplete
            }
            else -> null
        }
        val readerStatus = mapReaderStatus(statusCode, effectiveActionStatus, statusCodeDescription, response.displayMessagesList, displayMessage)

        // Parse the full transaction from the receipt, if present
        val sdkTransaction = KicResponsePayloads.parseTransactionFromReceipt(response.receipt)
            ?.toDomain()

        return KoardTransactionResponse(
            readerStatus = readerStatus,
            transactionId = response.transactionId,
            transaction = sdkTransaction,
            displayMessage = displayMessage,
            statusCode = statusCode,
            statusCodeDescription = statusCodeDescription,
            actionStatus = effectiveActionStatus,
            finalStatus = mapFinalStatus(response.finalStatus)
        )
    }

    private fun decodedKicDisplayMessage(displayMessagesList: List<*>?): String? {
        val messageId = extractKicMessageId(displayMessagesList) ?: return null
        val mapped = KIC_DISPLAY_MESSAGE_IDS[messageId]
        // An id missing from the map is still reported in raw form, for example "KiC
        // messageId=0A".
        return if (mapped != null) {
            "$mapped (messageId=$messageId)"
        } else {
            "KiC messageId=$messageId"
        }
    }

    private fun extractKicMessageId(displayMessagesList: List<*>?): String? {
        // The messages are joined with spaces so one search covers all of them. A null or blank
        // result means no id.
        val displayText = displayMessagesList
            ?.joinToString(" ") { it?.toString().orEmpty() }
            ?.takeIf { it.isNotBlank() }
            ?: return null

        // The first pattern matches messageId=1f. The second matches quoted keys such as
        // "messageId": "0x1f". One or two hex digits are captured, with an optional 0x prefix.
        val patterns = listOf(
            Regex("""(?i)\bmessageId\s*=\s*(?:0x)?([0-9a-f]{1,2})\b"""),
            Regex("""(?i)["']messageId["']\s*[:=]\s*["']?(?:0x)?([0-9a-f]{1,2})["']?""")
        )

        // The patterns are tried in order and the first match wins. It is uppercased and
        // zero-padded, so "a" becomes "0A", which keeps map lookups consistent.
        return patterns.firstNotNullOfOrNull { pattern ->
            pattern.find(displayText)?.groupValues?.get(1)?.uppercase()?.padStart(2, '0')
        }
    }

    private fun mapReaderStatus(
        statusCode: Int?,
        actionStatus: KoardTransactionActionStatus?,
        statusCodeDescription: String?,
        displayMessagesList: List<*>?,
        displayMessage: String?
    ): KoardReaderStatus {
        // Check if messages list contains messageId=14
        val hasMessageId14 = displayMessagesList?.any {
            // This matches either spelling as a case-insensitive substring of each element's
            // string form. Null elements never match, and a null list gives false.
            it?.toString()?.contains("messageId=14", ignoreCase = true) == true ||
            it?.toString()?.contains("messageId=0x14", ignoreCase = true) == true
        } ?: false

        // Order matters here: OnComplete wins even when the status code is 2000. A null
        // displayMessage returns processing before any KiC id or status code is read, so codes
        // such as 106, 120 and 107 are mapped only when a display message is present.
        return when {

            // If action status is complete, return complete
            actionStatus == KoardTransactionActionStatus.OnComplete -> KoardReaderStatus.complete

            // Status code 2000 → developer mode enabled
            statusCode == SecurityStatus.DeveloperModeEnabled.code -> KoardReaderStatus.developerModeEnabled

            // If display message is null, return processing status (no status to report)
            displayMessage == null -> KoardReaderStatus.processing

            // ========== Check KiC display message ID first ==========
            else -> {
                val kicId = extractKicMessageId(displayMessagesList)
                // KiC ids are checked before status codes, so a recognised id overrides whatever
                // statusCode says. Ids are compared as exact, case-sensitive strings, so "1c"
                // would not match "1C".
                when {
                    kicId == "20" -> KoardReaderStatus.seePhone
                    kicId == "10" -> KoardReaderStatus.removeCard
                    kicId == "1C" || kicId == "48" -> KoardReaderStatus.tryAnotherCard
                    kicId == "19" -> KoardReaderStatus.presentOneCardOnly
                    kicId == "1A" -> KoardReaderStatus.signatureRequested
                    kicId == "05" -> KoardReaderStatus.cancelOrEnter
                    kicId == "40" -> KoardReaderStatus.practiceMode
                    kicId == "1B" -> KoardReaderStatus.authorizing
                    kicId == "0A" -> KoardReaderStatus.pinIncorrect
                    kicId == "49" -> KoardReaderStatus.strongCvm
                    kicId == "4A" -> KoardReaderStatus.pinBypassed
                    kicId == "4C" -> KoardReaderStatus.pinNotProvided

                    // ========== Status codes ==========
                    // Status code 112 with messageId=14 → Preparing
                    statusCode == PosStateStatus.PosStateMsg.code && hasMessageId14 -> KoardReaderStatus.preparing

                    // Status code 112 with OnProgress → Preparing
                    statusCode == PosStateStatus.PosStateMsg.code && actionStatus == KoardTransactionActionStatus.OnProgress &&
                        statusCodeDescription?.contains("PosStateMsg", ignoreCase = true) == true
                        -> KoardReaderStatus.preparing

                    // Status code 109 with OnProgress → Ready for tap
                    statusCode == PosStateStatus.PosStateStart.code && actionStatus == KoardTransactionActionStatus.OnProgress &&
                        statusCodeDescription?.contains("PosStateStart", ignoreCase = true) == true
                        -> KoardReaderStatus.readyForTap

                    // Status code 106 → Card detected
                    statusCode == OnProgressStatus.CardDetected.code -> KoardReaderStatus.cardDetected

                    // Status code 120 → Complete Transaction status
                    statusCode == PosStateStatus.PosStateComplete.code -> KoardReaderStatus.complete

                    // Status code 107 → Ready for card
                    statusCode == OnProgressStatus.ReadyForCard.code -> KoardReaderStatus.readyForTap

                    // Default unknown
                    else -> KoardReaderStatus.unknown
                }
            }
        }
    }

    /**
     * Maps a Koard SDK status code to a human-readable description.
     *
     * @param code The Koard SDK status code
     * @return Human-readable description of the status
     */
    private fun mapStatusCodeToDescription(code: Int): String {
        // Codes missing from the table never throw. For example, 999 becomes "Unknown status code:
        // 999".
        return ALL_STATUS_CODES[code] ?: "Unknown status code: $code"
    }

    /**
     * Converts alphabetic ISO 4217 currency codes to numeric codes.
     * The KoardTransactionDetails passes currencies like "USD",
     * but Visa expects ISO 4217 numeric (e.g. "840").
     *
     * Only the currencies listed here are accepted; anything else throws immediately.
     */

    private fun isoNumericCurrencyCode(currency: String): String = when (currency.uppercase()) {
        "USD" -> "840" // US Dollar
        "CAD" -> "124" // Canadian Dollar
        "EUR" -> "978" // Euro
        "GBP" -> "826" // Pound Sterling
        "JPY" -> "392" // Yen
        "AUD" -> "036" // Australian Dollar
        else -> throw KoardException(
            error = KoardError(
                shortMessage = "Unsupported currency: $currency",
                errorType = KoardErrorType.KoardServiceErrorType.InvalidRequest
            )
        )
    }

    /**
     * Translates a Visa [TransactionActionStatus] string to the SDK's own
     * [KoardTransactionActionStatus].
     * Returns null when the value is null or unrecognised.
     */
    private fun mapActionStatus(value: String?): KoardTransactionActionStatus? {
        if (value == null) return null
        // runCatching turns a parse exception into null. That null falls to the else branch below,
        // so both unparseable and unmapped strings end up returning null.
        val kicValue = runCatching { TransactionActionStatus.fromStringToStatus(value) }.getOrNull()
        return when (kicValue) {
            is TransactionActionStatus.OnProgress -> KoardTransactionActionStatus.OnProgress
            is TransactionActionStatus.OnFailure -> KoardTransactionActionStatus.OnFailure
            is TransactionActionStatus.OnComplete -> KoardTransactionActionStatus.OnComplete
            else -> {
                // This logs both the raw input and what KiC produced. The KiC value is null when
                // parsing threw.
                KoardLog.w("Unknown action status string: '%s', KiC mapped to: %s", value, kicValue)
                null
            }
        }
    }

    /**
     * Translates a Visa [TransactionFinalStatus] string to the SDK's own
     * [KoardTransactionFinalStatus].
     * Unrecognised strings are returned as [KoardTransactionFinalStatus.Unknown]
     * rather than being silently dropped.
     */
    private fun mapFinalStatus(value: String?): KoardTransactionFinalStatus? {
        // A null input returns null. A non-null input always yields a status, never null.
        if (value == null) return null
        // Any exception from fromStatus is swallowed, and unmatched results keep the raw string in
        // Unknown(value) so the caller can still see it.
        return when (runCatching { TransactionFinalStatus.fromStatus(value) }.getOrNull()) {
            is TransactionFinalStatus.Approve -> KoardTransactionFinalStatus.Approve
            is TransactionFinalStatus.Abort -> KoardTransactionFinalStatus.Abort
            is TransactionFinalStatus.Decline -> KoardTransactionFinalStatus.Decline
            is TransactionFinalStatus.Failure -> KoardTransactionFinalStatus.Failure
            is TransactionFinalStatus.AltService -> KoardTransactionFinalStatus.AltService
            else -> KoardTransactionFinalStatus.Unknown(value)
        }
    }

    /**
     * Converts KoardButtonProperties to Visa ButtonProperties.
     */
    private fun KoardButtonProperties.toVisaButtonProperties(): ButtonProperties {
        // Arguments are positional, so this order must match ButtonProperties' constructor: name,
        // x, y, width, height. Swapping two Dp values would still compile.
        return ButtonProperties(
            name,
            xPositionDp,
            yPositionDp,
            widthDp,
            heightDp
        )
    }

    /**
     * SHA-256 fingerprint of an API key, as a lowercase hex string.
     */
    private fun computeApiKeyFingerprint(apiKey: String): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(apiKey.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }

    /**
     * Perform an EMV refund-style transaction.
     */
    @WorkerThread
    suspend fun refundEmv(
        activity: Activity,
        transactionId: String,
        amount: Int,
        breakdown: PaymentBreakdown? = null,
        buttonProperties: List<KoardButtonProperties>? = null,
        currency: String = "USD",
        eventId: String? = null,
        metadata: JSONObject? = null
    ): Flow<KoardTransactionResponse> {
        ThreadUtils.checkWorkerThread()
        // The readiness checks are refreshed first, so the value read below reflects the current
        // state rather than a stale one.
        refreshReadinessChecks()
        val readiness = _readinessState.value
        // A non-null reason means the SDK is blocked. The exception is thrown before any
        // transaction state below is overwritten.
        readiness.notReadyReason()?.let { reason ->
            KoardLog.w("Rejecting transaction: SDK not ready (${readiness.statusMessage}).")
            throw KoardException(
                error = KoardError(
                    "SDK not ready: ${readiness.statusMessage}",
                    reason
                )
            )
        }
        val locationId = requireActiveLocation("starting an EMV refund")
        requireNoActiveTapTransaction("EMV refund")
        val normalizedBreakdown = sanitizeRefundBreakdown(amount, breakdown)
        // The same event ID goes into the transaction metadata and the refund response, so the two
        // can be matched up.
        val resolvedEventId = eventId ?: UUID.randomUUID().toString()
        // A supplied breakdown that normalizes to null is dropped from the metadata. The refund
        // still proceeds for the full amount rather than failing.
        if (breakdown != null && normalizedBreakdown == null) {
            KoardLog.w(
                "EMV refund breakdown total (%d) does not match refund amount (%d). " +
                    "Omitting breakdown from refund metadata.",
                breakdown.totalAmountCents(),
                amount
            )
        }

        KoardLog.i("EMV refund using stored enrollment transaction types; skipping live KiC transaction config query")
        // Live types are always empty here, so the list below holds only the stored enrollment
        // types with duplicates removed. It is empty when there are no enrollment details.
        val liveTypes = emptyList<String>()

        // Combine live types with stored enrollment types (best effort).
        val enrollmentDetails = getEnrollmentDetails()
        val storedTypes = (enrollmentDetails?.transactionTypes ?: emptyList())
        val transactionTypes = (liveTypes + storedTypes).distinct()

        val hasNativeRefundType = ReaderTransactionTypeResolver.hasRefundType(transactionTypes)
        val resolvedReaderTxnType = ReaderTransactionTypeResolver.resolveRefundType(transactionTypes)

        // Build metadata payload.
        val metadataJson = metadata.toJsonObject()

        // Build TransactionMetadata with the refunded transactionId.
        val txnMeta = TransactionMetadata(
            locationId = locationId,
            amount = amount,
            breakdown = normalizedBreakdown,
            currency = currency,
            eventId = resolvedEventId,
            type = "refund",
            apiKeyFingerprint = apiKeyFingerprint,
            env = environment.environmentName,
            transactionId = transactionId,
            metadata = metadataJson
        )
        val encodedMetadata = encodeTransactionMetadata(txnMeta)

        // This is a fresh ID for every call. It is separate from the refunded transactionId and
        // from the event ID.
        val merchantTxnId = UUID.randomUUID().toString()

        KoardLog.d(
            "EMV refund transaction: transactionId=%s, amount=%d, currency=%s, eventId=%s, readerTransactionType=%s (Refund should generate EMV 9C=20; Payment generates 9C=00)",
            transactionId,
            amount,
            currency,
            resolvedEventId,
            resolvedReaderTxnType
        )
        KoardLog.d("Available reader transaction types for EMV refund: %s", transactionTypes)
        // The resolver still returns a type in this case, so the refund goes ahead with the forced
        // type and this only logs a warning.
        if (!hasNativeRefundType) {
            KoardLog.w(
                "KiC did not advertise a native refund transaction type. Forcing refund transaction type " +
                    "for EMV refund flow so EMV 9C is 20. selectedType=%s",
                resolvedReaderTxnType
            )
        }

        KoardLog.d("Merchant transaction ID: $merchantTxnId")

        // Create Transaction with the resolved reader type: the native refund type when available,
        // otherwise the forced refund type.
        val transaction = Transaction(
            amount = amount.toString(),                  // amount (in cents, as String)
            transactionType = resolvedReaderTxnType,     // transactionType
            languageCode = "en",                         // languageCode
            countryCode = "US",                          // countryCode
            merchantTransactionID = merchantTxnId        // merchantTransactionID
        ).apply {
            this.merchantCustomInfo = encodedMetadata
            // A null or empty list leaves the Transaction's own button properties unchanged.
            if (!buttonProperties.isNullOrEmpty()) {
                this.buttonProperties = buttonProperties.map { it.toVisaButtonProperties() }
            }
        }

        // Set instance state.
        currentTransaction = transaction
        currentTransactionAmount = amount
        currentTransactionType = resolvedReaderTxnType
        // These flags are cleared so a termination or cancel request from a previous transaction
        // does not carry into this one.
        transactionTerminated = false
        currentTransactionCancelRequested = false

        KoardLog.d(
            "Transaction: amount=%s type=%s currency=%s merchantTxnId=%s",
            transaction.amount,
            transaction.transactionType,
            transaction.currencyCode,
            transaction.merchantTransactionID
        )

        return startKicTapFlow(
            activity = activity,
            transaction = transaction,
            flowName = "EMV refund",
            // The reader's refund approval carries no backend transaction: submitRefundEmv submits
            // the refund, so the default backend-transaction check must not fail the tap first.
            requireBackendTransactionOnApproval = false,
            onComplete = { response: TransactionResponseMessage, mappedResponse: KoardTransactionResponse ->
                withContext(Dispatchers.IO) {
                    // The response keeps the original transactionId and the resolved reader type,
                    // so the refund can be traced to the payment it reverses.
                    submitRefundEmv(
                        transactionId = transactionId,
                        amount = amount,
                        effectiveEventId = resolvedEventId,
                        ipcResponse = response,
                        response = mappedResponse,
                        locationId = locationId,
                        readerTransactionType = resolvedReaderTxnType,
                        metadataObj = metadataJson
                    )
                }
            }
        )
    }

    // Completes an approved EMV refund: uses the backend refund transaction when it is already
    // attached or can be found by event id, otherwise submits the reader's card data or direct EMV data.
    internal suspend fun submitCompletedEmvRefund(
        originalTransactionId: String,
        amount: Int,
        eventId: String,
        rawResponse: TransactionResponseMessage,
        mappedResponse: KoardTransactionResponse,
        locationId: String?,
        readerTransactionType: String?,
        metadata: JsonObject?
    ): KoardTransactionResponse {
        // Declined or otherwise non-approved outcomes come back unchanged, so no backend lookup or
        // refund submission happens for them.
        if (mappedResponse.finalStatus !is KoardTransactionFinalStatus.Approve) {
            return mappedResponse
        }

        // An attached transaction short-circuits only when it is a refund; any other attached
        // transaction is logged and ignored, and the flow falls through to the event-id lookup
        // instead of submitting twice.
        val backendRefundTransaction = mappedResponse.transaction
        if (backendRefundTransaction != null) {
            if (isRefundTransaction(backendRefundTransaction)) {
                KoardLog.d(
                    "EMV refund completion already includes backend refund transaction data; skipping explicit refund_v2 call. eventId=%s, refundTransactionId=%s, transactionType=%s, gatewayType=%s, amount=%d, %s",
                    eventId,
                    backendRefundTransaction.transactionId,
                    backendRefundTransaction.transactionType,
                    backendRefundTransaction.gatewayTransactionResponse.type,
                    backendRefundTransaction.totalAmount,
                    KicResponsePayloads.summarizeResponse(rawResponse)
                )
                return buildBackendRefundOutcome(mappedResponse, backendRefundTransaction)
            }

            KoardLog.w(
                "Ignoring non-refund transaction attached to EMV refund completion. eventId=%s, transactionId=%s, transactionType=%s, gatewayType=%s, status=%s, %s",
                eventId,
                backendRefundTransaction.transactionId,
                backendRefundTransaction.transactionType,
                backendRefundTransaction.gatewayTransactionResponse.type,
                backendRefundTransaction.status,
                KicResponsePayloads.summarizeResponse(rawResponse)
            )
        }

        val resolvedRefundTransaction = awaitRefundTransactionByEventId(
            eventId = eventId,
            locationId = locationId
        )
        if (resolvedRefundTransaction != null) {
            KoardLog.d(
                "Resolved EMV refund through backend event lookup. eventId=%s, refundTransactionId=%s, status=%s",
                eventId,
                resolvedRefundTransaction.transactionId,
                resolvedRefundTransaction.status
            )
            // The response takes the resolved refund's transaction id in place of the reader's id,
            // so callers see the backend refund record.
            return buildBackendRefundOutcome(
                mappedResponse = mappedResponse.copy(transactionId = resolvedRefundTransaction.transactionId),
                transaction = resolvedRefundTransaction
            )
        }

        // Explicit submissions key on the original sale id and the requested amount, not on any
        // backend refund id.
        // The reader's transaction id is used when present; otherwise the mapped response's id
        // fills in.
        val readerCardData = ReaderCardReadDataExtractor.extract(
            response = rawResponse,
            fallbackId = mappedResponse.transactionId
        )
        // The fallback order is fixed: reader card data first, then direct EMV data, then a
        // failure response. Each step runs only when the one before yields nothing.
        if (readerCardData == null) {
            val directEmvData = ReaderDirectEmvRefundDataExtractor.extract(rawResponse)
            if (directEmvData != null) {
                KoardLog.d(
                    "Direct EMV refund data extracted. eventId=%s, requestedAmount=%d, originalTransactionId=%s, source=%s, strategy=%s, cardLen=%d, generalTlv=%s",
                    eventId,
                    amount,
                    originalTransactionId,
                    directEmvData.source,
                    directEmvData.mappingStrategy,
                    directEmvData.emvCardData.length,
                    KicResponsePayloads.summarizeEmvTlv(directEmvData.emvGeneralData)
                )
                return submitCompletedEmvRefundWithDirectEmvData(
                    originalTransactionId = originalTransactionId,
                    amount = amount,
                    eventId = eventId,
                    mappedResponse = mappedResponse,
                    directEmvData = directEmvData,
                    metadata = metadata
                )
            }

            // A null reader type compares unequal here, so the warning is skipped. The error log
            // and failure response below still follow either way.
            if (readerTransactionType.equals("Refund", ignoreCase = true)) {
                KoardLog.w(
                    "Native KiC refund completed without a backend transaction or reusable payload. eventId=%s %s",
                    eventId,
                    KicResponsePayloads.summarizeResponse(rawResponse)
                )
            }

            KoardLog.e(
                "Reader approved EMV refund but no card reader data was returned. %s, directEmvContainers=%s",
                KicResponsePayloads.summarizeResponse(rawResponse),
                ReaderDirectEmvRefundDataExtractor.summarizePotentialContainers(rawResponse)
            )
            // The approved tap is reported as a failure because nothing was sent to the backend.
            // The response carries the original transaction id.
            return buildEmvRefundFailureResponse(
                mappedResponse = mappedResponse,
                transactionId = originalTransactionId,
                message = "Reader approved refund tap, but no EMV card data was returned for refund submission."
            )
        }

        KoardLog.d(
            "Reader card data extracted for EMV refund. eventId=%s, requestedAmount=%d, originalTransactionId=%s, %s",
            eventId,
            amount,
            originalTransactionId,
            ReaderCardReadDataExtractor.summarize(readerCardData)
        )
        return submitCompletedEmvRefundWithCardReadData(
            originalTransactionId = originalTransactionId,
            amount = amount,
            eventId = eventId,
            mappedResponse = mappedResponse,
            readerCardData = readerCardData,
            metadata = metadata
        )
    }

    /**
     * Sends the reader's card data to refund_v2 against the original transaction and maps the
     * backend result onto the reader's response.
     */
    private suspend fun submitCompletedEmvRefundWithCardReadData(
        originalTransactionId: String,
        amount: Int,
        eventId: String?,
        mappedResponse: KoardTransactionResponse,
        readerCardData: ReaderCardReadData,
        metadata: JsonObject?
    ): KoardTransactionResponse {
        KoardLog.d(
            "Submitting EMV refund to refund_v2 using card_reader_data. originalTransactionId=%s, eventId=%s, amount=%d, readerTransactionId=%s, source=%s, generalTlv=%s",
            originalTransactionId,
            eventId,
            amount,
            readerCardData.id,
            readerCardData.source,
            KicResponsePayloads.summarizeEmvTlv(readerCardData.generalCardData)
        )
        // The reader's isPINFallback flag is passed through as the DTO's isPINFallback field.
        val refundResult = paymentRepository.refundPaymentV2(
            transactionId = originalTransactionId,
            amount = amount,
            eventId = eventId,
            cardReadData = CardReadDataDto(
                id = readerCardData.id,
                paymentCardData = readerCardData.paymentCardData,
                generalCardData = readerCardData.generalCardData,
                outcome = readerCardData.outcome,
                pinBypassed = readerCardData.pinBypassed,
                isPINFallback = readerCardData.isPINFallback
            ),
            metadata = metadata
        )
        return buildRefundV2Result(
            refundResult = refundResult,
            originalTransactionId = originalTransactionId,
            mappedResponse = mappedResponse
        )
    }

    /**
     * Sends the reader-approved EMV refund to refund_v2 using the direct EMV data. If that fails,
     * it may retry once with the card and general data swapped. The same eventId and metadata go
     * with both attempts.
     */
    private suspend fun submitCompletedEmvRefundWithDirectEmvData(
        originalTransactionId: String,
        amount: Int,
        eventId: String,
        mappedResponse: KoardTransactionResponse,
        directEmvData: DirectEmvRefundData,
        metadata: JsonObject?
    ): KoardTransactionResponse {
        KoardLog.d(
            "Submitting EMV refund to refund_v2 using direct EMV data. " +
                "originalTransactionId=%s, eventId=%s, amount=%d, source=%s, strategy=%s, cardLen=%d, generalLen=%d, generalTlv=%s",
            originalTransactionId,
            eventId,
            amount,
            directEmvData.source,
            directEmvData.mappingStrategy,
            directEmvData.emvCardData.length,
            directEmvData.emvGeneralData.length,
            KicResponsePayloads.summarizeEmvTlv(directEmvData.emvGeneralData)
        )

        val refundResult = paymentRepository.refundPaymentV2(
            transactionId = originalTransactionId,
            amount = amount,
            eventId = eventId,
            emvCardData = directEmvData.emvCardData,
            emvGeneralData = directEmvData.emvGeneralData,
            metadata = metadata
        )

        // Retry only when the first call failed, the data allows a swap, and the error text
        // matches a mapping problem. The swapped attempt's result is returned whatever it is.
        // There is never a third attempt.
        if (refundResult.isFailure && directEmvData.canSwap) {
            val throwable = refundResult.exceptionOrNull()
            if (shouldRetrySwappedDirectEmvRefund(throwable)) {
                val fallback = directEmvData.swapped()
                KoardLog.w(
                    throwable,
                    "Direct EMV refund submission failed with primary mapping; retrying swapped mapping. " +
                        "originalTransactionId=%s, source=%s, strategy=%s",
                    originalTransactionId,
                    fallback.source,
                    fallback.mappingStrategy
                )
                val fallbackResult = paymentRepository.refundPaymentV2(
                    transactionId = originalTransactionId,
                    amount = amount,
                    eventId = eventId,
                    emvCardData = fallback.emvCardData,
                    emvGeneralData = fallback.emvGeneralData,
                    metadata = metadata
                )
                return buildRefundV2Result(fallbackResult, originalTransactionId, mappedResponse)
            }
        }

        return buildRefundV2Result(refundResult, originalTransactionId, mappedResponse)
    }

    /**
     * Matches lowercased error text against fixed fragments. A null throwable or a null message
     * never triggers a retry. The bare "hex" fragment matches any message containing those
     * letters.
     */
    private fun shouldRetrySwappedDirectEmvRefund(throwable: Throwable?): Boolean {
        if (throwable == null) return false
        val message = throwable.message?.lowercase(Locale.ROOT) ?: return false
        return listOf(
            "direct emv refund data",
            "requires both emv card and general data",
            "invalid general_card_data",
            "invalid emv",
            "track data",
            "hex"
        ).any { message.contains(it) }
    }

    private fun buildRefundV2Result(
        refundResult: Result<KoardTransaction>,
        originalTransactionId: String,
        mappedResponse: KoardTransactionResponse
    ): KoardTransactionResponse = refundResult.fold(
        onSuccess = { transaction ->
            KoardLog.d(
                "refund_v2 succeeded for EMV refund. originalTransactionId=%s, refundTransactionId=%s",
                originalTransactionId,
                transaction.transactionId
            )
            buildBackendRefundOutcome(
                mappedResponse = mappedResponse.copy(transactionId = transaction.transactionId),
                transaction = transaction
            )
        },
        onFailure = { throwable ->
            KoardLog.e(
                throwable,
                "refund_v2 failed after reader approved EMV refund. originalTransactionId=%s",
                originalTransactionId
            )
            buildEmvRefundFailureResponse(
                mappedResponse = mappedResponse,
                transactionId = originalTransactionId,
                message = throwable.message ?: "Failed to submit EMV refund to backend."
            )
        }
    )

    /**
     * Polls for the refund created under eventId. Returns null if nothing appears within
     * maxAttempts. With the defaults that is 8 lookups and 7 waits of 500 ms, about 3.5 s of
     * waiting plus lookup time. A maxAttempts of 0 or less returns null without any lookup.
     */
    private suspend fun awaitRefundTransactionByEventId(
        eventId: String,
        locationId: String?,
        maxAttempts: Int = 8,
        delayMs: Long = 500L
    ): KoardTransaction? {
        repeat(maxAttempts) { attempt ->
            val lookup = repository.getTransactionByEventId(eventId, locationId)
            // A failed lookup counts the same as "not found yet" and is polled again.
            val transaction = lookup.getOrNull()
            if (transaction != null) {
                KoardLog.d(
                    "Refund event lookup resolved backend refund. eventId=%s, attempt=%d/%d, refundTransactionId=%s, transactionType=%s, gatewayType=%s, status=%s, totalAmount=%d",
                    eventId,
                    attempt + 1,
                    maxAttempts,
                    transaction.transactionId,
                    transaction.transactionType,
                    transaction.gatewayTransactionResponse.type,
                    transaction.status,
                    transaction.totalAmount
                )
                return transaction
            }
            KoardLog.d(
                "Refund event lookup returned no refund transaction yet. eventId=%s, attempt=%d/%d",
                eventId,
                attempt + 1,
                maxAttempts
            )
            // No wait after the last attempt, so a miss returns as soon as the final lookup ends.
            if (attempt < maxAttempts - 1) {
                delay(delayMs)
            }
        }
        return null
    }

    private fun buildBackendRefundOutcome(
        mappedResponse: KoardTransactionResponse,
        transaction: KoardTransaction
    ): KoardTransactionResponse {
        // A transaction that is not a refund is never reported as this refund's outcome.
        if (!isRefundTransaction(transaction)) {
            KoardLog.e(
                "Refusing to treat non-refund backend transaction as EMV refund outcome. " +
                    "transactionId=%s, transactionType=%s, gatewayType=%s, status=%s",
                transaction.transactionId,
                transaction.transactionType,
                transaction.gatewayTransactionResponse.type,
                transaction.status
            )
            return buildEmvRefundFailureResponse(
                mappedResponse = mappedResponse,
                transactionId = transaction.transactionId,
                message = "Backend returned a non-refund transaction for this refund tap."
            )
        }

        // ERROR and DECLINED become OnFailure, with DECLINED kept apart as Decline. The message
        // comes from the processor message, then the status reason, then the simplified status,
        // skipping blank values.
        return if (transaction.status == KoardTransactionStatus.ERROR || transaction.status == KoardTransactionStatus.DECLINED) {
            KoardTransactionResponse(
                mappedResponse.readerStatus,
                transaction.transactionId,
                transaction,
                transaction.processorResponseMessage.takeIf { it.isNotBlank() }
                    ?: transaction.statusReason.takeIf { it.isNotBlank() }
                    ?: transaction.simplifiedStatus,
                mappedResponse.statusCode,
                mappedResponse.statusCodeDescription,
                KoardTransactionActionStatus.OnFailure,
                if (transaction.status == KoardTransactionStatus.DECLINED) {
                    KoardTransactionFinalStatus.Decline
                } else {
                    KoardTransactionFinalStatus.Failure
                }
            )
        } else {
            // Any other status keeps the reader's mapped statuses and message. Only the id and the
            // backend transaction are replaced.
            mappedResponse.copy(
                transactionId = transaction.transactionId,
                transaction = transaction
            )
        }
    }

    /**
     * The failure response carries no transaction. It keeps the reader status and status codes and
     * always reports Failure.
     */
    private fun buildEmvRefundFailureResponse(
        mappedResponse: KoardTransactionResponse,
        transactionId: String,
        message: String
    ): KoardTransactionResponse = KoardTransactionResponse(
        mappedResponse.readerStatus,
        transactionId,
        null,
        message,
        mappedResponse.statusCode,
        mappedResponse.statusCodeDescription,
        KoardTransactionActionStatus.OnFailure,
        KoardTransactionFinalStatus.Failure
    )

    /**
     * Either field being "refund", in any letter case, is enough.
     */
    private fun isRefundTransaction(transaction: KoardTransaction): Boolean =
        transaction.transactionType.equals("refund", ignoreCase = true) ||
            transaction.gatewayTransactionResponse.type.equals("refund", ignoreCase = true)

    companion object {

        // Service key IDs per environment
        private const val SERVICE_KEY_AUTH_KID_UAT = "b4f69623"
        private const val SERVICE_KEY_ENC_KID_UAT = "6f936d4c"

        private const val SERVICE_KEY_AUTH_KID_PROD = "2888ad26"
        private const val SERVICE_KEY_ENC_KID_PROD = "a9a5d97a"

        // This is the transaction type used when none is chosen. currentTransactionType starts
        // with it.
        private const val DEFAULT_PAYMENT_TYPE = "Payment"

        // Kernel app package and its install request code
        private const val KERNEL_APP_PACKAGE = "com.pelvinex.kic.app.kernel"
        /**
         * Request code that identifies the inline install overlay's result in onActivityResult.
         */
        private const val KERNEL_APP_INSTALL_REQUEST_CODE = 3100

        /**
         * Maps Visa KIC display message IDs to their display text.
         * Keys are 2-digit hex codes.
         */
        private val KIC_DISPLAY_MESSAGE_IDS: Map<String, String> = mapOf(
            "03" to "Approved",
            "05" to "Cancel or Enter",
            "06" to "Card Error",
            "07" to "Not Authorized / Declined",
            "09" to "Please enter your PIN",
            "0A" to "Incorrect PIN",
            "0B" to "Insert Card",
            "0D" to "PIN OK",
            "0E" to "Please Wait",
            "0F" to "Processing Error",
            "10" to "Please remove card",
            "13" to "Please try again",
            "14" to "Welcome",
            "15" to "Present card",
            "16" to "Processing",
            "17" to "Card read OK",
            "18" to "Please insert or swipe card",
            "19" to "Please present one card only",
            "1A" to "Approved. Please Sign",
            "1B" to "Authorizing. Please Wait",
            "1C" to "Try another card",
            "1D" to "Please insert card",
            "1E" to "",
            "20" to "See Phone for instructions",
            "21" to "Present card again",
            "40" to "Practice Mode",
            "43" to "Partial Approval",
            "46" to "Cancelled for Device Security",
            "47" to "Cancelled",
            "48" to "Try another card - No contact interface",
            "49" to "Strong CVM",
            "4A" to "PIN Bypassed",
            "4C" to "PIN Not Provided",
            "4F" to "Transaction Not Allowed",
            "FF" to "Not applicable"
        )

        /**
         * All status codes from all Visa KIC status enums, labelled with the enum and entry name.
         */
        private val ALL_STATUS_CODES: Map<Int, String> by lazy {
            // Later puts overwrite earlier ones, so if two enums share a code, the label from the
            // enum iterated last wins. PosStateStatus goes last and takes precedence. Reordering
            // these lines can change which label a code gets.
            buildMap {
                OnProgressStatus.values().forEach { put(it.code, "OnProgress: ${it.name}") }
                ConnectorStatus.values().forEach { put(it.code, "Connector: ${it.name}") }
                SecurityStatus.values().forEach { put(it.code, "Security: ${it.name}") }
                ThinClientPrepareStatus.values().forEach { put(it.code, "ThinClientPrepare: ${it.name}") }
                GeneralStatus.values().forEach { put(it.code, "General: ${it.name}") }
                EligibilityStatus.values().forEach { put(it.code, "Eligibility: ${it.name}") }
                InitializeStatus.values().forEach { put(it.code, "Initialize: ${it.name}") }
                TransactionStatus.values().forEach { put(it.code, "Transaction: ${it.name}") }
                PosStateStatus.values().forEach { put(it.code, "PosState: ${it.name}") }
            }
        }

        // Volatile makes a write to the single instance visible to other threads at once.
        /**
         * The instance keeps an Application, which lives as long as the process. Holding it
         * statically does not retain an Activity.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile private var _instance: KoardMerchantSdk? = null

        @JvmStatic
        @get:Synchronized
        @get:Suppress("unused")
        @get:JvmName("instance")
        val instance: KoardMerchantSdk
            get() {
                // Throws instead of returning null when initialize() has not yet run.
                return _instance
                    ?: throw KoardException(error = KoardError(shortMessage = "KoardMerchantSdk is not initialized. Call initialize() first.", errorType = KoardErrorType.SdkNotInitialized))
            }

        /**
         * Throws an [IllegalStateException] if the SDK has not been initialized. You can check for
         * the SDK's initialization with [isInitialized].
         *
         * @throws IllegalStateException
         */
        @JvmStatic
        @Synchronized
        fun getInstance(): KoardMerchantSdk {
            check(_instance != null) { "Instance is null. Did you forget to call initialize?" }
            // The non-null check alone does not smart-cast a mutable property, so this unwraps it.
            // Under the lock it cannot have changed since.
            return requireNotNull(_instance)
        }

        @Synchronized
        private fun clearInstance(expected: KoardMerchantSdk) {
            // Clears only when the stored object is the same one, so an older instance cannot wipe
            // out one set by a later initialize.
            if (_instance === expected) _instance = null
        }

        /**
         * Checks if the SDK is initialized.
         */
        @JvmStatic
        @Synchronized
        fun isInitialized(): Boolean {
            return _instance != null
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
            _instance = KoardMerchantSdk(application, environment, apiKey, timeoutSeconds)
        }
    }
}
