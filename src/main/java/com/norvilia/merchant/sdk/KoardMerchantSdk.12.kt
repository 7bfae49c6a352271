package com.norvilia.merchant.sdk

import androidx.annotation.WorkerThread
import com.norvilia.kotlinx.serialization.encodeToString
import com.norvilia.kotlinx.serialization.json.Json
import com.norvilia.kotlinx.serialization.json.JsonObject
import com.norvilia.kotlinx.serialization.json.jsonObject
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.KoardLocation
import com.norvilia.merchant.sdk.domain.KoardReaderStatus
import com.norvilia.merchant.sdk.domain.KoardTerminal
import com.norvilia.merchant.sdk.domain.KoardTransaction
import com.norvilia.merchant.sdk.domain.KoardTransactionActionStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionFinalStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionResponse
import com.norvilia.merchant.sdk.domain.TransactionMetadata
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.api.repository.MerchantRepository
import com.norvilia.merchant.sdk.internal.api.repository.PaymentRepository
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.data.Transaction
import java.util.Base64
import kotlin.Result
import org.json.JSONObject

class KoardMerchantSdk internal constructor(
    private val repository: MerchantRepository,
    private val paymentRepository: PaymentRepository
) {

    private var currentTransaction: Transaction? = null
    private var transactionTerminated: Boolean = false
    private var currentTransactionCancelRequested: Boolean = false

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
                    description = "$flowName cannot start because another tap transaction is already active.",
                    errorType = KoardErrorType.KoardServiceErrorType.InvalidRequest,
                ),
            )
        }
    }

    /**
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
}
