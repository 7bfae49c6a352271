/*
 * Declares Retrofit suspend calls that read or act on one payment transaction, each addressed by a
 * transactionId path segment. Every call returns Response<TransactionDTO>, so an HTTP error status
 * comes back as a response for the caller to check instead of as an exception; network failures
 * still throw.
 */
package com.norvilia.merchant.sdk.internal.api

import com.norvilia.merchant.sdk.internal.api.dto.AuthPaymentRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.CapturePaymentRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.ConfirmPaymentRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.RefundPaymentV2RequestDto
import com.norvilia.merchant.sdk.internal.api.dto.ReversePaymentRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.TipAdjustRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.TransactionDTO
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Each path carries its own version prefix, so one base URL serves routes from v1 through v4.
 */
internal interface PaymentsApi {

    @GET("v1/transactions/{transactionId}")
    suspend fun getTransaction(
        @Path("transactionId") transactionId: String,
    ): Response<TransactionDTO>

    /**
     * Authorization uses the v3 route and capture the v4 route, unlike the v1 reverse, adjust and
     * confirm calls.
     */
    @POST("v3/payments/{transactionId}/auth")
    suspend fun authPayment(
        @Path("transactionId") transactionId: String,
        @Body request: AuthPaymentRequestDto,
    ): Response<TransactionDTO>

    @POST("v1/payments/{transactionId}/reverse")
    suspend fun reversePayment(
        @Path("transactionId") transactionId: String,
        @Body request: ReversePaymentRequestDto,
    ): Response<TransactionDTO>

    @POST("v4/payments/{transactionId}/capture")
    suspend fun capturePayment(
        @Path("transactionId") transactionId: String,
        @Body request: CapturePaymentRequestDto,
    ): Response<TransactionDTO>

    @POST("v1/payments/{transactionId}/adjust")
    suspend fun adjustTip(
        @Path("transactionId") transactionId: String,
        @Body request: TipAdjustRequestDto,
    ): Response<TransactionDTO>

    /**
     * The body is RefundRequestModel, whose amount, eventId and metadata are all nullable, so a
     * refund may omit any of them.
     */
    @POST("v1/payments/{transactionId}/refund")
    suspend fun refundPayment(
        @Path("transactionId") transactionId: String,
        @Body request: RefundRequestModel,
    ): Response<TransactionDTO>

    /**
     * Same path shape as refundPayment, but on the v2 route with its own request type.
     */
    @POST("v2/payments/{transactionId}/refund")
    suspend fun refundPaymentV2(
        @Path("transactionId") transactionId: String,
        @Body request: RefundPaymentV2RequestDto,
    ): Response<TransactionDTO>

    @POST("v1/payments/{transactionId}/confirm")
    suspend fun confirmPayment(
        @Path("transactionId") transactionId: String,
        @Body request: ConfirmPaymentRequestDto,
    ): Response<TransactionDTO>
}
