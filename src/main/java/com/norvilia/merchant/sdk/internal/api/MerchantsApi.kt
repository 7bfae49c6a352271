/*
 * Declares the merchant, location, terminal, transaction and device endpoints, plus a call helper
 * that runs one of them and converts every failure into a KoardException with a typed KoardError.
 * The helper accepts a nullable MerchantsApi, so a missing instance becomes a not-provisioned
 * error before any request is made. Transport, HTTP and parsing exceptions, non-2xx responses and
 * null bodies each map to a distinct KoardServiceErrorType. A success returns the unwrapped body.
 */
package com.norvilia.merchant.sdk.internal.api

import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.api.dto.AccountResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.DeviceEnrollRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.DeviceEnrollResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.DeviceUpdateRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.FallbackPaymentRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.LocationResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.MerchantLoginRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.MerchantLoginResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.PaymentOperationResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.SendReceiptRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.TerminalConfigDto
import com.norvilia.merchant.sdk.internal.api.dto.TransactionResponseDTO
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import kotlinx.serialization.SerializationException
import retrofit2.HttpException
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query
import java.io.IOException

/**
 * Retrofit interface for merchant-related API endpoints.
 */
internal interface MerchantsApi {

    /**
     * AuthInterceptor matches this path and does not add X-Location-ID to it.
     */
    @POST("v1/merchant/login")
    suspend fun merchantLogin(@Body request: MerchantLoginRequestDto): Response<MerchantLoginResponseDto>

    @POST("v1/merchant/fallback")
    suspend fun createFallbackPayment(@Body request: FallbackPaymentRequestDto): Response<PaymentOperationResponseDto>

    @POST("v1/merchant/receipts/contact")
    suspend fun sendReceipt(@Body request: SendReceiptRequestDto): Response<PaymentOperationResponseDto>

    @GET("v1/merchant/account")
    suspend fun getMerchantAccount(): Response<AccountResponseDto>

    @GET("v1/merchant/locations")
    suspend fun getLocations(): Response<List<LocationResponseDto>>

    @GET("v1/merchant/locations/{locationId}")
    suspend fun getLocation(@Path("locationId") locationId: String): Response<LocationResponseDto>

    @GET("v1/merchant/terminals/{terminal_id}")
    suspend fun getTerminal(@Path("terminal_id") terminalId: String): Response<TerminalConfigDto>


    /**
     * The defaults apply only when a Kotlin caller omits the argument: the first 50 rows, newest
     * created_at first. A null query value is dropped from the URL, and each list element becomes
     * its own repeated parameter, as in statuses=a&statuses=b. A non-null locationId takes
     * precedence over the stored active location, because AuthInterceptor only adds that header
     * when it is absent.
     */
    @GET("v1/merchant/transactions")
    suspend fun getTransactions(
        @Query("end_date") endDate: Long? = null,
        @Query("event_id") eventId: String? = null,
        @Query("limit") limit: Int? = 50,
        @Query("max_amount") maxAmount: Int? = null,
        @Query("min_amount") minAmount: Int? = null,
        @Query("offset") offset: Int? = 0,
        @Query("sort_by") sortBy: String? = "created_at",
        @Query("sort_order") sortOrder: String? = "desc",
        @Query("start_date") startDate: Long? = null,
        @Query("statuses") statuses: List<String>? = null,
        @Query("types") types: List<String>? = null,
        @Header("X-Location-ID") locationId: String? = null,
    ): Response<TransactionResponseDTO>

    /**
     * The location header is required here, and because it is already present, AuthInterceptor
     * keeps it and does not use the stored one.
     */
    @POST("v1/device/enroll")
    suspend fun enrollDevice(
        @Body request: DeviceEnrollRequestDto,
        @Header("X-Location-ID") locationId: String,
    ): Response<DeviceEnrollResponseDto>

    /**
     * Unit tells Retrofit to discard the response body.
     */
    @POST("v1/device/update")
    suspend fun updateDevice(
        @Body request: DeviceUpdateRequestDto,
    ): Response<Unit>

}

/**
 * Being inline lets the lambda call the suspending endpoints when the caller itself is suspending.
 */
internal inline fun <T : Any> MerchantsApi?.call(serviceCall: (MerchantsApi) -> Response<T>): T {
    // A null receiver fails with DeviceNotProvisionedError without touching the network.
    val api =
        this ?: throw KoardException(
            cause = null,
            error =
                KoardError(
                    shortMessage = "Device not provisioned. Try provisioning again.",
                    errorType = KoardErrorType.DeviceNotProvisionedError,
                ),
        )

    val response =
        try {
            serviceCall(api)
        } catch (e: HttpException) {
            // The status code and message are kept and mapped to the same HttpError type as a
            // non-2xx response below.
            throw KoardException(
                cause = e,
                error =
                    KoardError(
                        shortMessage = e.message(),
                        errorType = KoardErrorType.KoardServiceErrorType.HttpError(e.code()),
                    ),
            )
        } catch (e: IOException) {
            // This catches timeouts and unreachable hosts. It also catches the IOException that
            // AuthInterceptor throws once the API key has been cleared, so that case also surfaces
            // as ConnectionError.
            throw KoardException(
                cause = e,
                error =
                    KoardError(
                        shortMessage = "Unable to reach Koard services at this time.",
                        errorType = KoardErrorType.KoardServiceErrorType.ConnectionError,
                    ),
            )
        } catch (e: SerializationException) {
            // Failures in the kotlinx converter while decoding the body end up here.
            throw KoardException(
                cause = e,
                error =
                    KoardError(
                        shortMessage = "Koard services returned unexpected result. Parsing failed. Try again or contact support.",
                        errorType = KoardErrorType.KoardServiceErrorType.UnparseableResponse,
                    ),
            )
        }

    // With a Response return type, Retrofit does not throw for non-2xx codes, so this check is
    // what turns them into errors.
    if (!response.isSuccessful) {
        val errorBody =
            try {
                // string() reads and closes the body, so it can be consumed only once. A read
                // failure just leaves the message to the fallback below.
                response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
        // The same error body is logged here and also becomes the user-facing shortMessage.
        KoardLog.w(
            "Koard API error: code=%d message=%s body=%s",
            response.code(),
            response.message(),
            errorBody,
        )
        // For example, code 404 with the message Not Found and a blank body gives "HTTP 404 Not
        // Found".
        throw KoardException(
            cause = null,
            error =
                KoardError(
                    shortMessage =
                        if (!errorBody.isNullOrBlank()) errorBody
                        else "HTTP ${response.code()} ${response.message()}",
                    errorType = KoardErrorType.KoardServiceErrorType.HttpError(response.code()),
                ),
        )
    }

    // A 2xx response with no body, such as 204, becomes UnexpectedError instead of a null, which
    // keeps the non-null bound on T.
    return response.body() ?: throw KoardException(
        cause = null,
        error =
            KoardError(
                shortMessage = "Koard services returned an empty result. Try again or contact support.",
                errorType = KoardErrorType.KoardServiceErrorType.UnexpectedError,
            ),
    )
}
