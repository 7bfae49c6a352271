package com.norvilia.merchant.sdk

import android.app.Activity
import androidx.annotation.WorkerThread
import com.norvilia.merchant.sdk.domain.AmountType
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
import java.util.UUID

class KoardMerchantSdk(
    private val environment: KoardEnvironment,
    private val paymentRepository: PaymentRepository,
    private val apiKeyFingerprint: String,
) {

    internal var currentTransaction: Transaction? = null
    private var currentTransactionAmount = 0
    private var currentTransactionType = "Payment"
    internal var transactionTerminated = false
    internal var currentTransactionCancelRequested = false
    internal val _readinessState = MutableStateFlow(KoardSdkReadiness())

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
            paymentBreakdown = breakdown,
            currency = currency,
            eventId = eventId,
            type = completionType,
            apiKeyFingerprint = apiKeyFingerprint,
            environment = environment.environmentName,
            originalTransactionId = transactionId,
        )

        val merchantCustomInfo = encodeTransactionMetadata(metadata)
        // A new id is made on every call, so a retried completion is a separate merchant
        // transaction.
        val merchantTransactionId = UUID.randomUUID().toString()

        KoardLog.d("Partial auth completion: originalTxn=$transactionId, amount=$amount")

        val transaction = Transaction(
            amount = amount.toString(),
            transactionType = "Payment",
            language = "en",
            countryCode = "US",
            merchantTransactionId = merchantTransactionId,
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
        currentTransactionType = "Payment"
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
}
