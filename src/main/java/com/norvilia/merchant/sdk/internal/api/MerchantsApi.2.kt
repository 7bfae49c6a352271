package com.norvilia.merchant.sdk.internal.api

import com.norvilia.kotlinx.serialization.SerializationException
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.retrofit2.HttpException
import com.norvilia.retrofit2.Response

import java.io.IOException

/**
 * A null receiver means no API client exists yet. It fails as DeviceNotProvisionedError before any
 * request. Being inline lets serviceCall invoke suspend endpoints from a suspending caller.
 */
internal inline fun <T : Any> MerchantsApi?.call(serviceCall: (MerchantsApi) -> Response<T>): T {
    val api =
        this ?: throw KoardException(
            cause = null,
            error =
                KoardError(
                    message = "Device not provisioned. Try provisioning again.",
                    type = KoardErrorType.DeviceNotProvisionedError,
                ),
        )

    val response =
        try {
            // Only these three exception types are wrapped; any other exception propagates
            // unchanged.
            serviceCall(api)
        } catch (e: HttpException) {
            throw KoardException(
                cause = e,
                error =
                    KoardError(
                        message = e.message(),
                        type = KoardErrorType.KoardServiceErrorType.HttpError(e.code()),
                    ),
            )
        } catch (e: IOException) {
            throw KoardException(
                cause = e,
                error =
                    KoardError(
                        message = "Unable to reach Koard services at this time.",
                        type = KoardErrorType.KoardServiceErrorType.ConnectionError,
                    ),
            )
        } catch (e: SerializationException) {
            throw KoardException(
                cause = e,
                error =
                    KoardError(
                        message = "Koard services returned unexpected result. Parsing failed. Try again or contact support.",
                        type = KoardErrorType.KoardServiceErrorType.UnparseableResponse,
                    ),
            )
        }

    // Endpoints returning Response deliver non-2xx statuses here rather than throwing, so they
    // become HttpError.
    if (!response.isSuccessful) {
        // A failure while reading the error body is dropped, so the status code is still reported.
        val errorBody =
            try {
                response.errorBody()?.string()
            } catch (e: Exception) {
                null
            }
        KoardLog.w(
            "Koard API error: code=%d message=%s body=%s",
            response.code(),
            response.message(),
            errorBody,
        )
        // The server's body text becomes the message. When it is blank, the message falls back to
        // the form "HTTP 404 Not Found".
        throw KoardException(
            cause = null,
            error =
                KoardError(
                    message =
                        if (!errorBody.isNullOrBlank()) errorBody
                        else "HTTP ${response.code()} ${response.message()}",
                    type = KoardErrorType.KoardServiceErrorType.HttpError(response.code()),
                ),
        )
    }

    // A successful status with no body, such as 204, still fails, because callers need a T.
    return response.body() ?: throw KoardException(
        cause = null,
        error =
            KoardError(
                message = "Koard services returned an empty result. Try again or contact support.",
                type = KoardErrorType.KoardServiceErrorType.UnexpectedError,
            ),
    )
}
