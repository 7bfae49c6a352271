/*
 * Declares the merchant-side suspend contract for login, for reading account, location, terminal
 * and transaction data, for fallback payments and receipts, and for enrolling or relocating a
 * device. Most calls return a Result to unwrap. Both logins and enrollDevice return plain values
 * instead, so callers cannot read a failure from what those calls return.
 */
package com.norvilia.merchant.sdk.internal.api.repository

import com.norvilia.merchant.sdk.domain.KoardAccount
import com.norvilia.merchant.sdk.domain.KoardLocation
import com.norvilia.merchant.sdk.domain.KoardTerminal
import com.norvilia.merchant.sdk.domain.KoardTransaction
import com.norvilia.merchant.sdk.domain.KoardTransactionDetails
import com.norvilia.merchant.sdk.domain.PaymentOperationResponse
import com.norvilia.merchant.sdk.internal.api.dto.DeviceEnrollRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.FallbackPaymentRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.MerchantLoginResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.TransactionStatus

internal interface MerchantRepository {
    suspend fun merchantLogin(
        code: String, pin: String
    ): MerchantLoginResponseDto

    suspend fun merchantLoginWithAlias(
        alias: String
    ): MerchantLoginResponseDto


    suspend fun getMerchantAccount(): Result<KoardAccount>
    suspend fun getLocations(): Result<List<KoardLocation>>
    suspend fun getLocation(locationId: String): Result<KoardLocation>
    suspend fun getTerminal(terminalId: String): Result<KoardTerminal>
    suspend fun createFallbackPayment(request: FallbackPaymentRequestDto): Result<PaymentOperationResponse>
    suspend fun sendReceipt(transactionId: String, email: String?, phoneNumber: String?): Result<PaymentOperationResponse>

    /**
     * With every default left in place, this asks for 50 transactions from offset 0, sorted by
     * created_at in descending order, with no date, amount, status, type or location filter.
     */
    suspend fun getTransactions(
        endDate: Long? = null,
        limit: Int? = 50,
        maxAmount: Int? = null,
        minAmount: Int? = null,
        offset: Int? = 0,
        sortBy: String? = "created_at",
        sortOrder: String? = "desc",
        startDate: Long? = null,
        statuses: List<TransactionStatus>? = null,
        types: List<String>? = null,
        locationId: String? = null
    ): Result<KoardTransactionDetails>
    /**
     * A successful Result may still hold null, so callers must handle a missing transaction apart
     * from a failed call.
     */
    suspend fun getTransactionByEventId(eventId: String, locationId: String? = null): Result<KoardTransaction?>

    suspend fun enrollDevice(
        request: DeviceEnrollRequestDto,
        locationId: String
    ): DeviceEnrollApiResult

    /**
     * Success carries no data beyond Unit.
     */
    suspend fun updateDevice(
        vacDeviceId: String,
        newLocationId: String
    ): Result<Unit>
}
