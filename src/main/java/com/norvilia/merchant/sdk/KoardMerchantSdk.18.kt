package com.norvilia.merchant.sdk

import android.app.Activity
import android.app.Application
import androidx.annotation.WorkerThread
import com.norvilia.merchant.sdk.domain.KoardButtonProperties
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.KoardTransactionResponse
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.api.repository.MerchantRepository
import com.norvilia.merchant.sdk.internal.api.repository.PaymentRepository
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.KoardPrefsHelper
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import com.pelvinex.kic.sdk.connector.data.Transaction
import com.pelvinex.kic.sdk.connector.service.KiCThinClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import java.util.Locale
import java.util.UUID

class KoardMerchantSdk constructor(
    private val application: Application,
    private val repository: MerchantRepository,
    private val paymentRepository: PaymentRepository
) {

    companion object {
        @Volatile
        private var instance: KoardMerchantSdk? = null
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
            amount = "50",
            transactionType = paymentType,
            isoLangCode = "en",
            isoCountryCode = "US",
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
        return KiCThinClient.getInstance()
            .startTransaction(activity, transaction)
            .map { it.toKoardTransactionResponse() }
    }

    @WorkerThread
    suspend fun refundTransaction(
        transactionId: String,
        amount: Int? = null,
        eventId: String? = null
    ): Result<com.norvilia.merchant.sdk.domain.KoardTransaction> {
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
    ): Result<com.norvilia.merchant.sdk.domain.PaymentOperationResponse> {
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

}
