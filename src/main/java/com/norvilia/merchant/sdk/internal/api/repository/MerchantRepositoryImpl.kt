/*
 * Wraps the merchant HTTP endpoints behind the repository interface and turns Retrofit responses
 * into domain objects or SDK errors. The two login methods and enrollDevice return their payload
 * directly and throw a KoardException on a non-2xx status, a missing body, an I/O failure or a
 * parse failure. Every other method runs its call through safeApiCall, which packs those same
 * outcomes into a Result, and most of them then map the DTO to a domain type. The class keeps no
 * state between calls beyond the two injected API instances, and only enrollDevice uses
 * enrollmentApi.
 */
package com.norvilia.merchant.sdk.internal.api.repository

import kotlinx.serialization.SerializationException
import com.norvilia.merchant.sdk.domain.KoardAccount
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.KoardLocation
import com.norvilia.merchant.sdk.domain.KoardTerminal
import com.norvilia.merchant.sdk.domain.KoardTransaction
import com.norvilia.merchant.sdk.domain.KoardTransactionDetails
import com.norvilia.merchant.sdk.domain.PaymentOperationResponse
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.api.MerchantsApi
import com.norvilia.merchant.sdk.internal.api.dto.DeviceEnrollRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.DeviceUpdateRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.FallbackPaymentRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.MerchantLoginRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.MerchantLoginResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.SendReceiptRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.TransactionStatus
import com.norvilia.merchant.sdk.internal.mapper.toDomain
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import retrofit2.HttpException
import retrofit2.Response

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

/**
 * Both dependencies share the MerchantsApi type but are separate instances, so device enrollment
 * can reach a differently configured client while all other calls go through merchantsApi.
 */
internal class MerchantRepositoryImpl(
    private val merchantsApi: MerchantsApi,
    private val enrollmentApi: MerchantsApi
    ) : MerchantRepository {
    /**
     * Sends code and pin and returns the raw login DTO, or throws. Exception types not caught
     * below, including coroutine cancellation, reach the caller unchanged.
     */
    override suspend fun merchantLogin(code: String, pin: String): MerchantLoginResponseDto {
        try {
            val httpResponse =
                merchantsApi.merchantLogin(MerchantLoginRequestDto(code = code, pin = pin))

            if (!httpResponse.isSuccessful) {
                // Reading the error stream can itself fail; swallowing that keeps the status code
                // as the reported failure instead of a secondary read error.
                val errorBody = try {
                    httpResponse.errorBody()?.string()
                } catch (e: Exception) {
                    null
                }

                KoardLog.w("Koard API error: code=%d message=%s body=%s", httpResponse.code(), httpResponse.message(), errorBody)

                // A missing or blank error body falls back to the status line, e.g. code 401 with
                // message "Unauthorized" gives "HTTP 401 Unauthorized".
                val message = errorBody?.takeUnless { it.isBlank() } ?: "HTTP ${httpResponse.code()} ${httpResponse.message()}"

                throw KoardException(
                    error = KoardError(
                        shortMessage = message,
                        errorType = KoardErrorType.KoardServiceErrorType.HttpError(httpResponse.code())
                    )
                )
            }

            // A 2xx reply with no body, such as a 204, is reported as an unexpected error rather
            // than returned as null.
            return httpResponse.body() ?: throw KoardException(
                error = KoardError(
                    shortMessage = "Koard services returned an empty result. Try again or contact support.",
                    errorType = KoardErrorType.KoardServiceErrorType.UnexpectedError
                )
            )
        } catch (e: HttpException) {
            // HttpException carries the status, so it maps to the same HttpError type as the
            // isSuccessful branch above.
            throw KoardException(
                error = KoardError(
                    shortMessage = e.message(),
                    errorType = KoardErrorType.KoardServiceErrorType.HttpError(e.code())
                ),
                cause = e
            )
        } catch (e: IOException) {
            // Any IOException gets one fixed connection message; the original exception is kept
            // only as the cause.
            throw KoardException(
                error = KoardError(
                    shortMessage = "Unable to reach Koard services at this time.",
                    errorType = KoardErrorType.KoardServiceErrorType.ConnectionError
                ),
                cause = e
            )
        } catch (e: SerializationException) {
            // A body that cannot be decoded into the DTO becomes UnparseableResponse, not a
            // connection or HTTP error.
            throw KoardException(
                error = KoardError(
                    shortMessage = "Koard services returned unexpected result. Parsing failed. Try again or contact support.",
                    errorType = KoardErrorType.KoardServiceErrorType.UnparseableResponse
                ),
                cause = e
            )
        }
    }

    /**
     * Same flow and error mapping as merchantLogin, but the request carries only the alias, so the
     * remaining request fields take their constructor defaults.
     */
    override suspend fun merchantLoginWithAlias(alias: String): MerchantLoginResponseDto {
        try {
            val httpResponse =
                merchantsApi.merchantLogin(MerchantLoginRequestDto(alias = alias))

            if (!httpResponse.isSuccessful) {
                val errorBody = try {
                    httpResponse.errorBody()?.string()
                } catch (e: Exception) {
                    null
                }

                KoardLog.w("Koard API error: code=%d message=%s body=%s", httpResponse.code(), httpResponse.message(), errorBody)

                val message = errorBody?.takeUnless { it.isBlank() } ?: "HTTP ${httpResponse.code()} ${httpResponse.message()}"

                throw KoardException(
                    error = KoardError(
                        shortMessage = message,
                        errorType = KoardErrorType.KoardServiceErrorType.HttpError(httpResponse.code())
                    )
                )
            }

            return httpResponse.body() ?: throw KoardException(
                error = KoardError(
                    shortMessage = "Koard services returned an empty result. Try again or contact support.",
                    errorType = KoardErrorType.KoardServiceErrorType.UnexpectedError
                )
            )
        } catch (e: HttpException) {
            throw KoardException(
                error = KoardError(
                    shortMessage = e.message(),
                    errorType = KoardErrorType.KoardServiceErrorType.HttpError(e.code())
                ),
                cause = e
            )
        } catch (e: IOException) {
            throw KoardException(
                error = KoardError(
                    shortMessage = "Unable to reach Koard services at this time.",
                    errorType = KoardErrorType.KoardServiceErrorType.ConnectionError
                ),
                cause = e
            )
        } catch (e: SerializationException) {
            throw KoardException(
                error = KoardError(
                    shortMessage = "Koard services returned unexpected result. Parsing failed. Try again or contact support.",
                    errorType = KoardErrorType.KoardServiceErrorType.UnparseableResponse
                ),
                cause = e
            )
        }
    }

    override suspend fun getMerchantAccount(): Result<KoardAccount> = safeApiCall {
        merchantsApi.getMerchantAccount()
    }.map { it.toDomain() }

    /**
     * Each location DTO is converted one by one, so an empty list from the server becomes a
     * successful empty list.
     */
    override suspend fun getLocations(): Result<List<KoardLocation>> = safeApiCall {
        merchantsApi.getLocations()
    }.map { locations ->
        locations.map { it.toDomain() }
    }

    override suspend fun getLocation(locationId: String): Result<KoardLocation> = safeApiCall {
        merchantsApi.getLocation(locationId)
    }.map { it.toDomain() }

    override suspend fun getTerminal(terminalId: String): Result<KoardTerminal> = safeApiCall {
        merchantsApi.getTerminal(terminalId)
    }.map { it.toDomain() }

    /**
     * Only success, message and transactionId are copied from the fallback-payment reply into the
     * shared operation response.
     */
    override suspend fun createFallbackPayment(request: FallbackPaymentRequestDto): Result<PaymentOperationResponse> =
        safeApiCall {
            merchantsApi.createFallbackPayment(request)
        }.map {
            PaymentOperationResponse(
                success = it.success,
                message = it.message,
                transactionId = it.transactionId,
            )
        }

    /**
     * Email and phone number are forwarded as given, including when one or both are null.
     */
    override suspend fun sendReceipt(
        transactionId: String,
        email: String?,
        phoneNumber: String?,
    ): Result<PaymentOperationResponse> = safeApiCall {
        merchantsApi.sendReceipt(
            SendReceiptRequestDto(
                transactionId = transactionId,
                email = email,
                phoneNumber = phoneNumber,
            ),
        )
    }.map {
        PaymentOperationResponse(
            success = it.success,
            message = it.message,
            transactionId = it.transactionId,
        )
    }

    /**
     * Every filter is optional and forwarded as is; statuses are sent as their enum names in lower
     * case, so a constant named ABC is sent as "abc".
     */
    override suspend fun getTransactions(
        endDate: Long?,
        limit: Int?,
        maxAmount: Int?,
        minAmount: Int?,
        offset: Int?,
        sortBy: String?,
        sortOrder: String?,
        startDate: Long?,
        statuses: List<TransactionStatus>?,
        types: List<String>?,
        locationId: String?,
    ): Result<KoardTransactionDetails> = safeApiCall {
        // eventId is always null here; lookup by event goes through getTransactionByEventId.
        merchantsApi.getTransactions(
            endDate = endDate,
            eventId = null,
            limit = limit,
            maxAmount = maxAmount,
            minAmount = minAmount,
            offset = offset,
            sortBy = sortBy,
            sortOrder = sortOrder,
            startDate = startDate,
            statuses = statuses?.map { status -> status.name.lowercase() },
            types = types,
            locationId = locationId,
        )
    }.map { it.toDomain() }

    // Looks up the most recent refund recorded for the given event
    override suspend fun getTransactionByEventId(
        eventId: String,
        locationId: String?,
    ): Result<KoardTransaction?> = safeApiCall {
        // Requests the five newest refunds for the event, sorted by created_at descending, then
        // returns the first whose own type or gateway type equals "refund" in any case. So
        // "REFUND" matches, and no match gives a successful null rather than a failure.
        merchantsApi.getTransactions(
            endDate = null,
            eventId = eventId,
            limit = 5,
            maxAmount = null,
            minAmount = null,
            offset = 0,
            sortBy = "created_at",
            sortOrder = "desc",
            startDate = null,
            statuses = null,
            types = listOf("refund"),
            locationId = locationId,
        )
    }.map { response ->
        response.toDomain().transactions.firstOrNull { transaction ->
            transaction.transactionType.equals("refund", ignoreCase = true) ||
                transaction.gatewayTransactionResponse.type.equals("refund", ignoreCase = true)
        }
    }

    /**
     * Unlike the Result-returning calls, enrollment throws on every failure, and a successful
     * reply is returned together with its two hint values.
     */
    override suspend fun enrollDevice(request: DeviceEnrollRequestDto, locationId: String): DeviceEnrollApiResult {
        KoardLog.d("Posting device enrollment to Koard. locationId=%s", locationId)
        // Only the network call itself is inside this try, so exceptions raised by the response
        // checks below are not re-wrapped by these handlers.
        val httpResponse = try {
            enrollmentApi.enrollDevice(request, locationId)
        } catch (e: HttpException) {
            val errorBody = try {
                e.response()?.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
            // The message is the error body when it is non-blank, otherwise the exception's status
            // message, otherwise "HTTP" plus the code.
            val message = errorBody?.takeUnless { it.isBlank() } ?: e.message() ?: "HTTP ${e.code()}"
            throw KoardException(
                error = KoardError(
                    shortMessage = message,
                    errorType = KoardErrorType.KoardServiceErrorType.HttpError(e.code())
                ),
                cause = e
            )
        } catch (e: IOException) {
            // A null exception message is replaced by the class name, e.g. "Network error:
            // UnknownHostException".
            throw KoardException(
                error = KoardError(
                    shortMessage = "Network error: ${e.message ?: e::class.simpleName}",
                    errorType = KoardErrorType.KoardServiceErrorType.ConnectionError
                ),
                cause = e
            )
        } catch (e: SerializationException) {
            // Here a decoding failure is typed UnexpectedError, whereas safeApiCall and the login
            // methods report it as UnparseableResponse.
            throw KoardException(
                error = KoardError(
                    shortMessage = "JSON parsing failed: ${e.message ?: "unexpected format"}",
                    errorType = KoardErrorType.KoardServiceErrorType.UnexpectedError
                ),
                cause = e
            )
        }

        // A non-2xx reply gives an HttpError carrying the status code, with the same
        // body-or-status-line message rule as the other methods.
        if (!httpResponse.isSuccessful) {
            val errorBody = httpResponse.errorBody()?.string()
            val message = errorBody?.takeUnless { it.isBlank() } ?: "HTTP ${httpResponse.code()} ${httpResponse.message()}"
            throw KoardException(
                error = KoardError(
                    shortMessage = message,
                    errorType = KoardErrorType.KoardServiceErrorType.HttpError(httpResponse.code())
                )
            )
        }

        // Enrollment requires a body; a 2xx reply without one is treated as an unexpected error.
        val body = httpResponse.body() ?: throw KoardException(
            error = KoardError(
                shortMessage = "Koard services returned an empty result. Try again or contact support.",
                errorType = KoardErrorType.KoardServiceErrorType.UnexpectedError
            )
        )

        // The log records only the key count and whether each hint is present, so the hint values
        // themselves are never written to it.
        KoardLog.d(
            "Device enroll response received: deviceKeys=%d, xViaHint present=%s, xRandomValue present=%s",
            body.deviceKeys.size,
            !body.xViaHint.isNullOrBlank(),
            !body.xRandomValue.isNullOrBlank()
        )

        // The hint fields are read from the body and also exposed at the top level of the result,
        // so callers need not dig into the response DTO.
        return DeviceEnrollApiResult(
            response = body,
            xViaHint = body.xViaHint,
            xRandomValue = body.xRandomValue,
        )
    }

    /**
     * The Result carries the endpoint's decoded body as is, with no mapping step afterwards.
     */
    override suspend fun updateDevice(vacDeviceId: String, newLocationId: String): Result<Unit> = safeApiCall {
        merchantsApi.updateDevice(DeviceUpdateRequestDto(vacDeviceId, newLocationId))
    }

    // Runs the call and wraps its body, or any HTTP, parsing or other failure, into a Result
    private suspend fun <T> safeApiCall(apiCall: suspend () -> Response<T>): Result<T> {
        // Only a cancellation leaves this method; every failure below becomes Result.failure.
        try {
            // The lambda runs inside this try, so exceptions thrown while building the request or
            // performing the call are caught here too.
            val response = apiCall()
            return if (response.isSuccessful) {
                // A success status without a body is reported as a failure, so a successful Result
                // always holds a non-null value.
                val body = response.body()
                if (body != null) {
                    Result.success(body)
                } else {
                    Result.failure(
                        KoardException(error = KoardError(
                            shortMessage = "Empty response body",
                            errorType = KoardErrorType.KoardServiceErrorType.UnexpectedError
                        ))
                    )
                }
            } else {
                // The error stream is read once inside its own try, so a failed read degrades to
                // the status-line message instead of masking the HTTP failure.
                val errorBody = try {
                    response.errorBody()?.string()
                } catch (e: Exception) {
                    null
                }
                // For example, a 500 reply with an empty body gives the message "HTTP 500 Internal
                // Server Error" when the server sends that reason phrase.
                val message = errorBody?.takeUnless { it.isBlank() } ?: "HTTP ${response.code()} ${response.message()}"
                KoardLog.e("API Error: ${response.code()} - $message")
                Result.failure(
                    KoardException(error = KoardError(
                        shortMessage = message,
                        errorType = KoardErrorType.KoardServiceErrorType.HttpError(response.code())
                    ))
                )
            }
        } catch (e: SerializationException) {
            // This handler must come before the generic Exception handler below, since a
            // SerializationException would otherwise be reported as a connection error.
            KoardLog.e(e, "Failed to parse server response")
            val detail = e.message ?: "malformed or unexpected JSON"
            return Result.failure(
                KoardException(
                    error = KoardError(
                        shortMessage = "Could not parse server response: $detail",
                        errorType = KoardErrorType.KoardServiceErrorType.UnparseableResponse
                    ),
                    cause = e
                )
            )
        } catch (e: CancellationException) {
            // Rethrowing lets the coroutine cancel normally; without this handler the Exception
            // handler below would turn cancellation into an ordinary failed Result.
            throw e
        } catch (e: Exception) {
            // Builds "Type: message" plus the immediate cause, e.g. "SocketTimeoutException:
            // timeout", with " | Caused by: ..." appended only when a cause exists.
            val exceptionDetails = buildString {
                append(e::class.simpleName ?: "Exception")
                append(": ")
                append(e.message ?: "no error message")
                e.cause?.let { cause ->
                    append(" | Caused by: ")
                    append(cause::class.simpleName)
                    append(": ")
                    append(cause.message)
                }
            }
            // All remaining exceptions, I/O errors included, are typed ConnectionError, and the
            // built detail string becomes their user-facing message.
            KoardLog.e(e, "API call failed: %s", exceptionDetails)
            return Result.failure(
                KoardException(
                    error = KoardError(
                        shortMessage = exceptionDetails,
                        errorType = KoardErrorType.KoardServiceErrorType.ConnectionError
                    ),
                    cause = e
                )
            )
        }
    }
}
