/*
 * Declares the suspend contract for acting on one transaction by its ID: fetching, authorizing,
 * reversing, capturing, adjusting the tip, refunding and confirming. Each call returns a Result
 * that holds a KoardTransaction. Most optional arguments default to null, so callers can leave
 * them out.
 */
package com.norvilia.merchant.sdk.internal.api.repository

import kotlinx.serialization.json.JsonObject
import com.norvilia.merchant.sdk.domain.KoardTransaction
import com.norvilia.merchant.sdk.domain.PaymentBreakdown
import com.norvilia.merchant.sdk.internal.api.dto.CardReadDataDto

internal interface PaymentRepository {
    suspend fun getTransaction(transactionId: String): Result<KoardTransaction>

    /**
     * This is the only operation that requires an amount; reverse, capture, refund and confirm
     * take nullable amounts that default to null.
     */
    suspend fun authPayment(transactionId: String, amount: Int, eventId: String? = null): Result<KoardTransaction>

    suspend fun reversePayment(
        transactionId: String,
        amount: Int? = null,
        eventId: String? = null
    ): Result<KoardTransaction>

    suspend fun capturePayment(
        transactionId: String,
        amount: Int? = null,
        breakdown: PaymentBreakdown? = null
    ): Result<KoardTransaction>

    /**
     * Amount and percentage are both optional, so the type string is the only required detail
     * besides the transaction ID.
     */
    suspend fun adjustTip(
        transactionId: String,
        type: String,
        amount: Int? = null,
        percentage: Double? = null
    ): Result<KoardTransaction>

    suspend fun refundPayment(
        transactionId: String,
        amount: Int? = null,
        eventId: String? = null,
        metadata: JsonObject? = null
    ): Result<KoardTransaction>

    /**
     * The Boolean confirm is required, while the event ID, amount and breakdown default to null.
     */
    suspend fun confirmPayment(
        transactionId: String,
        confirm: Boolean,
        eventId: String? = null,
        amount: Int? = null,
        breakdown: PaymentBreakdown? = null
    ): Result<KoardTransaction>

    /**
     * Extends refundPayment with optional card read data and the card's EMV data.
     */
    suspend fun refundPaymentV2(
        transactionId: String,
        amount: Int? = null,
        eventId: String? = null,
        cardReadData: CardReadDataDto? = null,
        emvCardData: String? = null,
        emvGeneralData: String? = null,
        metadata: JsonObject? = null
    ): Result<KoardTransaction>
}
