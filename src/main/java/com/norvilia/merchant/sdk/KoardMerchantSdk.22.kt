package com.norvilia.merchant.sdk

import com.norvilia.kotlinx.serialization.json.JsonObject
import com.norvilia.merchant.sdk.domain.KoardTransaction
import com.norvilia.merchant.sdk.domain.KoardTransactionFinalStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionResponse
import com.norvilia.merchant.sdk.internal.api.dto.CardReadDataDto
import com.norvilia.merchant.sdk.internal.api.repository.PaymentRepository
import com.norvilia.merchant.sdk.internal.utils.DirectEmvRefundData
import com.norvilia.merchant.sdk.internal.utils.KicResponsePayloads
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.ReaderCardReadData
import com.norvilia.merchant.sdk.internal.utils.ReaderCardReadDataExtractor
import com.norvilia.merchant.sdk.internal.utils.ReaderDirectEmvRefundDataExtractor
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage

class KoardMerchantSdk {
    private val paymentRepository: PaymentRepository

    // Completes an approved EMV refund: uses the backend refund transaction when it is already
    // attached or can be found by event id, otherwise submits the reader's card data or direct EMV data.
    internal suspend fun submitCompletedEmvRefund(
        originalTransactionId: String?,
        amount: Int,
        eventId: String?,
        rawResponse: TransactionResponseMessage?,
        mappedResponse: KoardTransactionResponse,
        locationId: String?,
        readerTransactionType: String?,
        metadata: JsonObject?
    ): KoardTransactionResponse {
        // Declined or otherwise non-approved outcomes come back unchanged, so no backend lookup or
        // refund submission happens for them.
        if (mappedResponse.finalStatus !is KoardTransactionFinalStatus.Approve) {
            return mappedResponse
        }

        // An attached transaction short-circuits only when it is a refund; any other attached
        // transaction is logged and ignored, and the flow falls through to the event-id lookup
        // instead of submitting twice.
        val backendRefundTransaction = mappedResponse.transaction
        if (backendRefundTransaction != null) {
            if (isRefundTransaction(backendRefundTransaction)) {
                KoardLog.d(
                    "EMV refund completion already includes backend refund transaction data; skipping explicit refund_v2 call. eventId=%s, refundTransactionId=%s, transactionType=%s, gatewayType=%s, amount=%d, %s",
                    eventId,
                    backendRefundTransaction.transactionId,
                    backendRefundTransaction.transactionType,
                    backendRefundTransaction.gatewayTransactionResponse.type,
                    backendRefundTransaction.totalAmount,
                    KicResponsePayloads.summarizeResponse(rawResponse)
                )
                return buildBackendRefundOutcome(mappedResponse, backendRefundTransaction)
            }

            KoardLog.w(
                "Ignoring non-refund transaction attached to EMV refund completion. eventId=%s, transactionId=%s, transactionType=%s, gatewayType=%s, status=%s, %s",
                eventId,
                backendRefundTransaction.transactionId,
                backendRefundTransaction.transactionType,
                backendRefundTransaction.gatewayTransactionResponse.type,
                backendRefundTransaction.status,
                KicResponsePayloads.summarizeResponse(rawResponse)
            )
        }

        val resolvedRefundTransaction = awaitRefundTransactionByEventId(
            eventId = eventId,
            locationId = locationId
        )
        if (resolvedRefundTransaction != null) {
            KoardLog.d(
                "Resolved EMV refund through backend event lookup. eventId=%s, refundTransactionId=%s, status=%s",
                eventId,
                resolvedRefundTransaction.transactionId,
                resolvedRefundTransaction.status
            )
            // The response takes the resolved refund's transaction id in place of the reader's id,
            // so callers see the backend refund record.
            return buildBackendRefundOutcome(
                mappedResponse = mappedResponse.copy(transactionId = resolvedRefundTransaction.transactionId),
                transaction = resolvedRefundTransaction
            )
        }

        // Explicit submissions key on the original sale id and the requested amount, not on any
        // backend refund id.
        val refundTransactionId = originalTransactionId
        val resolvedAmount = amount
        // The reader's transaction id is used when present; otherwise the mapped response's id
        // fills in.
        val readerCardData = ReaderCardReadDataExtractor.extract(
            rawResponse = rawResponse,
            fallbackTransactionId = mappedResponse.transactionId
        )
        // The fallback order is fixed: reader card data first, then direct EMV data, then a
        // failure response. Each step runs only when the one before yields nothing.
        if (readerCardData == null) {
            val directEmvData = ReaderDirectEmvRefundDataExtractor.extract(rawResponse)
            if (directEmvData != null) {
                KoardLog.d(
                    "Direct EMV refund data extracted. eventId=%s, requestedAmount=%d, originalTransactionId=%s, source=%s, strategy=%s, cardLen=%d, generalTlv=%s",
                    eventId,
                    resolvedAmount,
                    refundTransactionId,
                    directEmvData.source,
                    directEmvData.mappingStrategy,
                    directEmvData.emvCardData.length,
                    KicResponsePayloads.summarizeEmvTlv(directEmvData.emvGeneralData)
                )
                return submitCompletedEmvRefundWithDirectEmvData(
                    originalTransactionId = refundTransactionId,
                    amount = resolvedAmount,
                    eventId = eventId,
                    mappedResponse = mappedResponse,
                    directEmvData = directEmvData,
                    metadata = metadata
                )
            }

            // A null reader type compares unequal here, so the warning is skipped. The error log
            // and failure response below still follow either way.
            if (readerTransactionType.equals("Refund", ignoreCase = true)) {
                KoardLog.w(
                    "Native KiC refund completed without a backend transaction or reusable payload. eventId=%s %s",
                    eventId,
                    KicResponsePayloads.summarizeResponse(rawResponse)
                )
            }

            KoardLog.e(
                "Reader approved EMV refund but no card reader data was returned. %s, directEmvContainers=%s",
                KicResponsePayloads.summarizeResponse(rawResponse),
                ReaderDirectEmvRefundDataExtractor.summarizePotentialContainers(rawResponse)
            )
            // The approved tap is reported as a failure because nothing was sent to the backend.
            // The response carries the original transaction id.
            return buildEmvRefundFailureResponse(
                mappedResponse = mappedResponse,
                transactionId = refundTransactionId,
                message = "Reader approved refund tap, but no EMV card data was returned for refund submission."
            )
        }

        KoardLog.d(
            "Reader card data extracted for EMV refund. eventId=%s, requestedAmount=%d, originalTransactionId=%s, %s",
            eventId,
            resolvedAmount,
            refundTransactionId,
            ReaderCardReadDataExtractor.summarize(readerCardData)
        )
        return submitCompletedEmvRefundWithCardReadData(
            originalTransactionId = refundTransactionId,
            amount = resolvedAmount,
            eventId = eventId,
            mappedResponse = mappedResponse,
            readerCardData = readerCardData,
            metadata = metadata
        )
    }

    /**
     * Sends the reader's card data to refund_v2 against the original transaction and maps the
     * backend result onto the reader's response.
     */
    private suspend fun submitCompletedEmvRefundWithCardReadData(
        originalTransactionId: String?,
        amount: Int,
        eventId: String?,
        mappedResponse: KoardTransactionResponse,
        readerCardData: ReaderCardReadData,
        metadata: JsonObject?
    ): KoardTransactionResponse {
        KoardLog.d(
            "Submitting EMV refund to refund_v2 using card_reader_data. originalTransactionId=%s, eventId=%s, amount=%d, readerTransactionId=%s, source=%s, generalTlv=%s",
            originalTransactionId,
            eventId,
            amount,
            readerCardData.id,
            readerCardData.source,
            KicResponsePayloads.summarizeEmvTlv(readerCardData.generalCardData)
        )
        // The reader's isPINFallback flag is passed through as the DTO's isPinFallback field.
        val refundResult = paymentRepository.refundPaymentV2(
            id = originalTransactionId,
            amount = amount,
            eventId = eventId,
            cardReadData = CardReadDataDto(
                id = readerCardData.id,
                paymentCardData = readerCardData.paymentCardData,
                generalCardData = readerCardData.generalCardData,
                outcome = readerCardData.outcome,
                pinBypassed = readerCardData.pinBypassed,
                isPinFallback = readerCardData.isPINFallback
            ),
            metadata = metadata
        )
        return buildRefundV2Result(
            refundResult = refundResult,
            originalTransactionId = originalTransactionId,
            mappedResponse = mappedResponse
        )
    }
}
