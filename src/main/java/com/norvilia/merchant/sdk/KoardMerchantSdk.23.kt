package com.norvilia.merchant.sdk

import com.norvilia.kotlinx.serialization.json.JsonObject
import com.norvilia.merchant.sdk.domain.KoardTransaction
import com.norvilia.merchant.sdk.domain.KoardTransactionActionStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionFinalStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionResponse
import com.norvilia.merchant.sdk.domain.KoardTransactionStatus
import com.norvilia.merchant.sdk.internal.api.repository.MerchantRepository
import com.norvilia.merchant.sdk.internal.api.repository.PaymentRepository
import com.norvilia.merchant.sdk.internal.utils.DirectEmvRefundData
import com.norvilia.merchant.sdk.internal.utils.KicResponsePayloads
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import java.util.Locale
import kotlinx.coroutines.delay

class KoardMerchantSdk internal constructor(
    private val repository: MerchantRepository,
    private val paymentRepository: PaymentRepository
) {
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
        metadata: JsonObject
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
            originalTransactionId = originalTransactionId,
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
                    originalTransactionId = originalTransactionId,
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
        locationId: String,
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

}
