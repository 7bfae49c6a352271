package com.norvilia.merchant.sdk

import android.app.Activity
import androidx.annotation.WorkerThread
import com.norvilia.kotlinx.serialization.json.JsonObject
import com.norvilia.merchant.sdk.domain.KoardButtonProperties
import com.norvilia.merchant.sdk.domain.KoardEnvironment
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardSdkReadiness
import com.norvilia.merchant.sdk.domain.KoardTransactionResponse
import com.norvilia.merchant.sdk.domain.PaymentBreakdown
import com.norvilia.merchant.sdk.domain.TransactionMetadata
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.ReaderTransactionTypeResolver
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import com.norvilia.merchant.sdk.internal.utils.sanitizeRefundBreakdown
import com.norvilia.merchant.sdk.internal.utils.totalAmountCents
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.data.Transaction
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject

class KoardMerchantSdk private constructor(
    private val environment: KoardEnvironment,
    private val apiKeyFingerprint: String
) {
    private val _readinessState = MutableStateFlow(KoardSdkReadiness())
    private var currentTransaction: Transaction? = null
    private var currentTransactionAmount = 0
    private var currentTransactionType: String = ""
    private var transactionTerminated = false
    private var currentTransactionCancelRequested = false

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
        readiness.notReadyReason()?.let { blockedState ->
            KoardLog.w("Rejecting transaction: SDK not ready (${readiness.statusMessage}).")
            throw KoardException(
                error = KoardError(
                    "SDK not ready: ${readiness.statusMessage}",
                    blockedState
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

        // Build TransactionMetadata with refundOf reference.
        val txnMeta = TransactionMetadata(
            locationId = locationId,
            amount = amount,
            breakdown = normalizedBreakdown,
            currency = currency,
            eventId = resolvedEventId,
            operation = "refund",
            sdkVersion = apiKeyFingerprint,
            environment = environment.environmentName,
            refundOf = transactionId,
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
            merchantLanguageCode = "en",                 // merchantLanguageCode
            merchantCountryCode = "US",                  // merchantCountryCode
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
            operationLabel = "EMV refund",
            mapOutcome = { response: TransactionResponseMessage, mappedResponse: KoardTransactionResponse ->
                withContext(Dispatchers.IO) {
                    // The response keeps the original transactionId and the resolved reader type,
                    // so the refund can be traced to the payment it reverses.
                    mappedResponse.buildRefundResponse(
                        transactionId = transactionId,
                        refundAmount = amount,
                        eventId = resolvedEventId,
                        txnParams = response,
                        locationId = locationId,
                        transactionType = resolvedReaderTxnType,
                        metadata = metadataJson
                    )
                }
            }
        )
    }

}
