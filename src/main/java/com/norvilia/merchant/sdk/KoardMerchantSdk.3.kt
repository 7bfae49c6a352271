package com.norvilia.merchant.sdk

import android.app.Application
import androidx.annotation.WorkerThread
import com.norvilia.merchant.sdk.domain.KoardEnvironment
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.KoardLocation
import com.norvilia.merchant.sdk.domain.KoardSdkReadiness
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.api.dto.MerchantLoginResponseDto
import com.norvilia.merchant.sdk.internal.api.repository.MerchantRepository
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.KoardPrefsHelper
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import com.pelvinex.kic.sdk.connector.data.Transaction
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class KoardMerchantSdk private constructor(
    private val application: Application,
    environment: KoardEnvironment,
    apiKey: String,
    timeoutSeconds: Long = 30L
) {
    private val repository = MerchantRepository()
    private var locations: List<KoardLocation> = emptyList()

    // Readiness Flow

    internal val _readinessState = MutableStateFlow(KoardSdkReadiness())
    val readinessState: StateFlow<KoardSdkReadiness> = _readinessState.asStateFlow()

    // Location Flow

    private val _activeLocation = MutableStateFlow<KoardLocation?>(null)
    val activeLocation: StateFlow<KoardLocation?> = _activeLocation.asStateFlow()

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

    private var _isKernelAppInstalled: Boolean = false
    val isKernelAppInstalled: Boolean
        get() = _isKernelAppInstalled

    // Flag indicating whether a card-present transaction has begun but not finished.

    internal var currentTransaction: Transaction? = null
    internal var transactionTerminated: Boolean = false

    @WorkerThread
    fun hasActiveTapTransaction(): Boolean {
        ThreadUtils.checkWorkerThread()
        // Both conditions are needed: a terminated transaction can still be referenced here
        // without counting as active.
        return currentTransaction != null && !transactionTerminated
    }

    private fun requireAuthenticated(operationDescription: String) {
        if (!isAuthenticated) {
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
        // copy keeps the other readiness fields. hasValidLocation is false because the active
        // location was just cleared.
        _readinessState.update { it.copy(isAuthenticated = true, hasValidLocation = false) }
    }
}
