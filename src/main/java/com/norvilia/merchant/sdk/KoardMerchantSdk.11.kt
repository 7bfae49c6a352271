package com.norvilia.merchant.sdk

import android.app.Application
import androidx.annotation.WorkerThread
import com.norvilia.merchant.sdk.domain.KoardAccount
import com.norvilia.merchant.sdk.domain.KoardEnrollmentDetails
import com.norvilia.merchant.sdk.domain.KoardLocation
import com.norvilia.merchant.sdk.domain.KoardTransactionConfig
import com.norvilia.merchant.sdk.domain.KoardTransactionDetails
import com.norvilia.merchant.sdk.internal.api.repository.MerchantRepository
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.KoardPrefsHelper
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import com.norvilia.merchant.sdk.internal.utils.toPublicModel
import com.pelvinex.kic.sdk.connector.service.KiCThinClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class KoardMerchantSdk private constructor(
    private val application: Application,
    private val repository: MerchantRepository
) {
    /**
     * Empty until getLocations succeeds, and replaced as a whole each time.
     */
    private var locations: List<KoardLocation> = emptyList()

    companion object {
        // Volatile so that a write to instance is visible to other threads.
        @Volatile
        private var instance: KoardMerchantSdk? = null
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
}
