package com.norvilia.merchant.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import androidx.annotation.WorkerThread
import com.norvilia.merchant.sdk.domain.KoardButtonProperties
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.KoardPrepareResponse
import com.norvilia.merchant.sdk.domain.KoardTransaction
import com.norvilia.merchant.sdk.domain.KoardTransactionResponse
import com.norvilia.merchant.sdk.domain.PaymentBreakdown
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.api.repository.PaymentRepository
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import com.pelvinex.kic.sdk.connector.data.Transaction
import com.pelvinex.kic.sdk.connector.service.KiCThinClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONObject

class KoardMerchantSdk private constructor(
    private val application: Application,
    private val sdkScope: CoroutineScope,
    private val paymentRepository: PaymentRepository,
) {
    private var currentTransaction: Transaction? = null
    private var currentTransactionAmount: Int = 0
    private var currentTransactionType: String = ""
    private var tapTimeoutJob: Job? = null
    private var transactionTerminated: Boolean = false
    private var currentTransactionCancelRequested: Boolean = false

    companion object {
        /**
         * The instance keeps an Application, which lives as long as the process. Holding it
         * statically does not retain an Activity.
         */
        @SuppressLint("StaticFieldLeak")
        @Volatile
        private var instance: KoardMerchantSdk? = null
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
                            customerFacingError = KoardError(
                                errorMessage = "No active transaction to cancel",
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
                        customerFacingError = KoardError(
                            errorMessage = "Failed to cancel transaction: ${e.message}",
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
                        customerFacingError = KoardError(
                            errorMessage = "Failed to unbind kernel service: ${e.message}",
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
        return kicFlow.map { it.toKoardPrepareResponse() }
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

}
