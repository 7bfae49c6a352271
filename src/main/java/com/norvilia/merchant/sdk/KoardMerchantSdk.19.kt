package com.norvilia.merchant.sdk

import android.app.Application
import androidx.annotation.WorkerThread
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.KoardLocation
import com.norvilia.merchant.sdk.domain.KoardSdkReadiness
import com.norvilia.merchant.sdk.domain.KoardTransactionActionStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionResponse
import com.norvilia.merchant.sdk.domain.ThinClientState
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.mapper.toDomain
import com.norvilia.merchant.sdk.internal.utils.KicResponsePayloads
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.KoardPrefsHelper
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

// This excerpt is one part of the KoardMerchantSdk class. It covers switching the active
// location, including the device update it needs first, and mapping a transaction response
// into the domain response, including its display message, status and reader status.
// Members used here and declared elsewhere in the class:
//   fun isDeveloperModeEnabled(): Boolean
//   suspend fun getTransactionConfig(): KoardTransactionConfig
//   suspend fun getLocation(locationId: String): Result<KoardLocation>
//   suspend fun updateDevice(newLocationId: String): Result<Unit>
//   private fun mapReaderStatus(statusCode: Int?, actionStatus: KoardTransactionActionStatus?, statusCodeDescription: String?, displayMessagesList: List<*>?, displayMessage: String?): KoardReaderStatus
//   private fun mapStatusCodeToDescription(code: Int): String
//   private fun mapActionStatus(value: String): KoardTransactionActionStatus?
//   private fun mapFinalStatus(value: String): KoardTransactionFinalStatus
//   companion object, holding KIC_DISPLAY_MESSAGE_IDS: Map<String, String>
class KoardMerchantSdk(
    private val application: Application
) {
    private val _activeLocation = MutableStateFlow<KoardLocation?>(null)
    private var locations: List<KoardLocation> = emptyList()

    internal val _readinessState = MutableStateFlow(KoardSdkReadiness())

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
        _readinessState.update { it.copy(isReady = true) }
    }

    /**
     * Maps KIC TransactionResponseMessage to KoardTransactionResponse.
     * Handles action, statusCode, displayMessages, finalStatus, and transactionId.
     */
    internal fun mapTransactionResponse(
        response: TransactionResponseMessage
    ): KoardTransactionResponse {
        val displayMessagesList = response.getDisplayMessagesList()
        // A decoded message id takes precedence. Otherwise the last non-blank raw message is used,
        // or null when there is none.
        val displayMessage = decodedKicDisplayMessage(response.getDisplayMessagesList())
            ?: displayMessagesList
                ?.mapNotNull { it?.toString()?.takeIf { str -> str.isNotBlank() } }
                ?.lastOrNull()
        val actionStatus = mapActionStatus(response.getAction())
        val statusCode = response.getStatusCode()
        val statusCodeDescription = statusCode?.let { mapStatusCodeToDescription(it) }
        val effectiveActionStatus = when {
            actionStatus != null -> actionStatus
            // The action from the response wins. Only when it is null does status 120 map to
            // OnComplete, and any other code leaves the action null.
            statusCode == 120 -> {
                KoardLog.d("Received action=null with PosStateComplete (120) — treating as OnComplete")
                KoardTransactionActionStatus.OnComplete
            }
            else -> null
        }
        val readerStatus = mapReaderStatus(statusCode, effectiveActionStatus, statusCodeDescription, response.getDisplayMessagesList(), displayMessage)

        // Parse the full transaction from the receipt, if present
        val sdkTransaction = KicResponsePayloads.parseTransactionFromReceipt(response.receipt)
            ?.let { toDomain(it) }

        return KoardTransactionResponse(
            readerStatus = readerStatus,
            transactionId = response.getTransactionId(),
            sdkTransaction = sdkTransaction,
            displayMessage = displayMessage,
            statusCode = statusCode,
            statusCodeDescription = statusCodeDescription,
            actionStatus = effectiveActionStatus,
            finalStatus = mapFinalStatus(response.getFinalStatus())
        )
    }

    private fun decodedKicDisplayMessage(displayMessagesList: List<*>?): String? {
        val messageId = extractKicMessageId(displayMessagesList) ?: return null
        val normalizedId = messageId
        val mapped = KIC_DISPLAY_MESSAGE_IDS[normalizedId]
        // An id missing from the map is still reported in raw form, for example "KiC
        // messageId=0A".
        return if (mapped != null) {
            "$mapped (messageId=$normalizedId)"
        } else {
            "KiC messageId=$normalizedId"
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

}
