package com.norvilia.merchant.sdk

import android.app.Activity
import androidx.annotation.WorkerThread
import com.norvilia.merchant.sdk.domain.KoardButtonProperties
import com.norvilia.merchant.sdk.domain.KoardEnvironment
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardSdkReadiness
import com.norvilia.merchant.sdk.domain.KoardTransaction
import com.norvilia.merchant.sdk.domain.KoardTransactionResponse
import com.norvilia.merchant.sdk.domain.PaymentBreakdown
import com.norvilia.merchant.sdk.domain.TransactionMetadata
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.api.repository.PaymentRepository
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import com.pelvinex.kic.sdk.connector.data.Transaction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import org.json.JSONObject
import java.util.UUID

/**
 * The constructor is private, so instances can only be created from inside this class.
 */
class KoardMerchantSdk private constructor(
    private val environment: KoardEnvironment,
    private val paymentRepository: PaymentRepository,
    private val apiKeyFingerprint: String,
) {
    private val _readinessState = MutableStateFlow<KoardSdkReadiness>(KoardSdkReadiness.Ready)

    /** Context of the transaction currently handed to the tap flow */
    private var currentTransaction: Transaction? = null
    /**
     * These keep their defaults until the first preauth and are then overwritten together with
     * currentTransaction.
     */
    private var currentTransactionAmount: Int = 0
    private var currentTransactionType: String = ""
    private var transactionTerminated: Boolean = false
    private var currentTransactionCancelRequested: Boolean = false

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
        // the initial Ready value.
        val currentState = _readinessState.value

        // Reject if the SDK is not ready
        currentState.notReadyReason()?.let { error ->
            KoardLog.w("Rejecting transaction: SDK not ready (${currentState.statusMessage}).")
            // A not-ready SDK throws at call time, before any Flow is returned, so no tap flow
            // ever starts.
            throw KoardException(
                reason = KoardError("SDK not ready: ${currentState.statusMessage}", error)
            )
        }

        // Require an active location
        val locationUuid = requireActiveLocation("starting a transaction")

        // Reject if a tap transaction is already active
        requireNoActiveTapTransaction("Preauth")

        // Build transaction metadata for embedding inside merchantCustomInfo
        val transactionMetadata = TransactionMetadata(
            locationID = locationUuid,
            transactionType = "auth",
            amount = amount,
            paymentBreakdown = breakdown,
            currency = currency,
            eventID = eventId,
            apiKeyFingerprint = apiKeyFingerprint,
            environment = environment.environmentName,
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
        currentTransactionType = "Payment"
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

}
