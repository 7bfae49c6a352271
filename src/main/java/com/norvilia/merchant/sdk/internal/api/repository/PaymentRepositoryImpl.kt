package com.norvilia.merchant.sdk.internal.api.repository

import kotlinx.serialization.json.JsonObject
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.KoardTransaction
import com.norvilia.merchant.sdk.domain.PaymentBreakdown
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.api.PaymentsApi
import com.norvilia.merchant.sdk.internal.api.RefundRequestModel
import com.norvilia.merchant.sdk.internal.api.dto.AuthPaymentRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.CapturePaymentRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.CardReadDataDto
import com.norvilia.merchant.sdk.internal.api.dto.ConfirmPaymentRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.PaymentBreakdownDto
import com.norvilia.merchant.sdk.internal.api.dto.RefundPaymentV2RequestDto
import com.norvilia.merchant.sdk.internal.api.dto.ReversePaymentRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.SurchargeDto
import com.norvilia.merchant.sdk.internal.api.dto.TipAdjustRequestDto
import com.norvilia.merchant.sdk.internal.mapper.toDomain
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import retrofit2.Response
import kotlin.coroutines.cancellation.CancellationException

/**
 * Holds no state beyond paymentsApi, so each call is independent and the request DTO is built
 * fresh inside the lambda for every call.
 */
internal class PaymentRepositoryImpl(
    private val paymentsApi: PaymentsApi,
) : PaymentRepository {

    /**
     * Converts every outcome of the call into a Result, and any Exception thrown while sending the
     * request or reading its response, but a cancellation, is caught rather than rethrown. HTTP
     * status failures carry the code in HttpError, and thrown exceptions are kept as the cause of a
     * ConnectionError.
     */
    private suspend fun <T> safeApiCall(apiCall: suspend () -> Response<T>): Result<T> {
        return try {
            val response = apiCall()
            if (response.isSuccessful) {
                val body = response.body()
                // A successful status with a null body (for example a 204) is reported as
                // UnexpectedError rather than success, because every caller expects a body to map.
                if (body != null) {
                    Result.success(body)
                } else {
                    Result.failure(
                        KoardException(
                            error = KoardError(
                                shortMessage = "Empty response body",
                                errorType = KoardErrorType.KoardServiceErrorType.UnexpectedError,
                            ),
                        ),
                    )
                }
            } else {
                // Reading the error body can itself throw; that is swallowed to null so the HTTP
                // failure is still reported with its status code instead of falling into the
                // ConnectionError branch below.
                val errorBody = try { response.errorBody()?.string() } catch (_: Exception) { null }
                KoardLog.e("API Error: ${response.code()} - ${response.message()}, body: $errorBody")
                // Use server error body as message if available
                val errorMessage = if (!errorBody.isNullOrBlank()) errorBody else "HTTP ${response.code()} ${response.message()}"
                // The failure message is the raw server body when it is non-blank; otherwise it is
                // built from the status line, e.g. code 404 with message "Not Found" and an empty
                // body gives "HTTP 404 Not Found".
                Result.failure(
                    KoardException(
                        error = KoardError(
                            shortMessage = errorMessage,
                            errorType = KoardErrorType.KoardServiceErrorType.HttpError(response.code()),
                        ),
                    ),
                )
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so coroutine cancellation still propagates; this catch must
            // stay before the general Exception catch, since CancellationException is an Exception
            // subclass and would otherwise be turned into a ConnectionError.
            throw e
        } catch (e: Exception) {
            // Only the direct cause is appended, not the whole chain; e.g. IOException("timeout")
            // caused by SocketException("reset") gives "IOException: timeout | Caused by:
            // SocketException: reset". A class with no simple name falls back to "Exception".
            val detailedMessage = buildString {
                append(e::class.simpleName ?: "Exception")
                append(": ")
                append(e.message ?: "no error message")
                e.cause?.let { cause ->
                    append(" | Caused by: ${cause::class.simpleName}: ${cause.message}")
                }
            }
            // The original exception is logged and also kept as the KoardException cause, so the
            // stack trace survives beyond the shortened message.
            KoardLog.e(e, "API call failed: %s", detailedMessage)
            Result.failure(
                KoardException(
                    e,
                    KoardError(
                        shortMessage = detailedMessage,
                        errorType = KoardErrorType.KoardServiceErrorType.ConnectionError,
                    ),
                ),
            )
        }
    }

    override suspend fun getTransaction(transactionId: String): Result<KoardTransaction> {
        return safeApiCall { paymentsApi.getTransaction(transactionId) }
            .mapCatching { it.toDomain() }
    }

    override suspend fun authPayment(
        transactionId: String,
        amount: Int,
        eventId: String?,
    ): Result<KoardTransaction> {
        // Unlike reverse, capture and refund, authorization requires a non-null amount; eventId
        // may be null and is passed through as is.
        return safeApiCall {
            paymentsApi.authPayment(transactionId, AuthPaymentRequestDto(amount = amount, eventId = eventId))
        }.mapCatching { it.toDomain() }
    }

    override suspend fun reversePayment(
        transactionId: String,
        amount: Int?,
        eventId: String?,
    ): Result<KoardTransaction> {
        // A null amount is sent as null in the DTO; this layer gives no meaning to it, and the
        // server decides what it means.
        return safeApiCall {
            paymentsApi.reversePayment(transactionId, ReversePaymentRequestDto(amount = amount, eventId = eventId))
        }.mapCatching { it.toDomain() }
    }

    override suspend fun capturePayment(
        transactionId: String,
        amount: Int?,
        breakdown: PaymentBreakdown?,
    ): Result<KoardTransaction> {
        return safeApiCall {
            paymentsApi.capturePayment(
                transactionId,
                CapturePaymentRequestDto(
                    amount = amount,
                    breakdown = breakdown?.let {
                        // Missing breakdown fields get defaults before sending: tipAmount 0,
                        // tipType "fixed", taxAmount 0, taxRate 0.0. A breakdown with only
                        // subtotal 1000 is sent as subtotal 1000, tip 0 fixed, tax 0 at rate 0.0.
                        // The surcharge is copied only when present.
                        PaymentBreakdownDto(
                            subtotal = it.subtotal,
                            tipAmount = it.tipAmount ?: 0,
                            tipType = it.tipType ?: "fixed",
                            taxAmount = it.taxAmount ?: 0,
                            taxRate = it.taxRate ?: 0.0,
                            surcharge = it.surcharge?.let { s -> SurchargeDto(s.amount, s.percentage, s.bypass) },
                        )
                    },
                ),
            )
        }.mapCatching { it.toDomain() }
    }

    override suspend fun adjustTip(
        transactionId: String,
        type: String,
        amount: Int?,
        percentage: Double?,
    ): Result<KoardTransaction> {
        // type, amount and percentage are forwarded without validation here, so any check that
        // only one of amount or percentage is set is left to the server.
        return safeApiCall {
            paymentsApi.adjustTip(
                transactionId,
                TipAdjustRequestDto(type = type, amount = amount, percentage = percentage),
            )
        }.mapCatching { it.toDomain() }
    }

    override suspend fun refundPayment(
        transactionId: String,
        amount: Int?,
        eventId: String?,
        metadata: JsonObject?,
    ): Result<KoardTransaction> {
        // The metadata JsonObject goes into the request unchanged; a null here is passed as null,
        // not as an empty object.
        return safeApiCall {
            paymentsApi.refundPayment(
                transactionId,
                RefundRequestModel(amount = amount, eventId = eventId, metadata = metadata),
            )
        }.mapCatching { it.toDomain() }
    }

    override suspend fun confirmPayment(
        transactionId: String,
        confirm: Boolean,
        eventId: String?,
        amount: Int?,
        breakdown: PaymentBreakdown?,
    ): Result<KoardTransaction> {
        return safeApiCall {
            paymentsApi.confirmPayment(
                transactionId,
                ConfirmPaymentRequestDto(
                    confirm = confirm,
                    eventId = eventId,
                    amount = amount,
                    breakdown = breakdown?.let {
                        // This is the same breakdown mapping and the same defaults as in
                        // capturePayment; the two copies must be changed together or confirm and
                        // capture will send different amounts.
                        PaymentBreakdownDto(
                            subtotal = it.subtotal,
                            tipAmount = it.tipAmount ?: 0,
                            tipType = it.tipType ?: "fixed",
                            taxAmount = it.taxAmount ?: 0,
                            taxRate = it.taxRate ?: 0.0,
                            surcharge = it.surcharge?.let { s -> SurchargeDto(s.amount, s.percentage, s.bypass) },
                        )
                    },
                ),
            )
        }.mapCatching { it.toDomain() }
    }

    override suspend fun refundPaymentV2(
        transactionId: String,
        amount: Int?,
        eventId: String?,
        cardReadData: CardReadDataDto?,
        emvCardData: String?,
        emvGeneralData: String?,
        metadata: JsonObject?,
    ): Result<KoardTransaction> {
        // transactionId is sent twice, as the path argument and again inside the body, and
        // cardReadData goes to the field named cardReaderData.
        return safeApiCall {
            paymentsApi.refundPaymentV2(
                transactionId,
                RefundPaymentV2RequestDto(
                    amount = amount,
                    eventId = eventId,
                    cardReaderData = cardReadData,
                    emvCardData = emvCardData,
                    emvGeneralData = emvGeneralData,
                    transactionId = transactionId,
                    metadata = metadata,
                ),
            )
        }.mapCatching { it.toDomain() }
    }
}
