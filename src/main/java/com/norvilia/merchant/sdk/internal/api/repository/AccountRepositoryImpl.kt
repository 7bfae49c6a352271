/*
 * Turns account and account-settings calls on AccountsApi into Result values instead of
 * exceptions. Each public method wraps one Retrofit call in safeApiCall. That helper runs the
 * call, returns the body on success, and converts HTTP errors, empty bodies and thrown exceptions
 * into failures carrying a KoardException. The only state is the api reference, so calls are
 * independent and need no particular order.
 */
package com.norvilia.merchant.sdk.internal.api.repository

import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.api.AccountsApi
import com.norvilia.merchant.sdk.internal.api.dto.AccountResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.AccountSettingsResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.UpdateAccountRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.UpdateAccountSettingsRequestDto
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import retrofit2.Response
import kotlin.coroutines.cancellation.CancellationException

/**
 * Implementation of AccountRepository backed by the Retrofit AccountsApi.
 * Returns API DTOs wrapped in Result and handles errors.
 */
internal class AccountRepositoryImpl(
    private val accountsApi: AccountsApi,
) : AccountRepository {

    /**
     * Execute a suspend API call and return Result<T>.
     * Handles HTTP errors and exceptions uniformly.
     */
    private suspend fun <T> safeApiCall(apiCall: suspend () -> Response<T>): Result<T> {
        // Every outcome becomes a Result: the body, an HttpError carrying the status code, or a
        // ConnectionError for anything thrown but a cancellation, which is rethrown.
        return try {
            val response = apiCall()
            if (response.isSuccessful) {
                // A successful status with a null body, such as a 204 reply, becomes an
                // UnexpectedError failure rather than a success.
                response.body()?.let { body ->
                    Result.success(body)
                } ?: Result.failure(
                    KoardException(
                        error = KoardError(
                            shortMessage = "Empty response body",
                            errorType = KoardErrorType.KoardServiceErrorType.UnexpectedError
                        )
                    )
                )
            } else {
                // Reading the error body can itself throw, so it is caught here and treated as
                // absent; otherwise the outer catch would report a server reply as a
                // ConnectionError.
                val errorBody = try {
                    response.errorBody()?.string()
                } catch (readError: Exception) {
                    null
                }
                KoardLog.e("API Error: ${response.code()} - ${response.message()}, body: $errorBody")
                // For example, a 404 with a blank body yields "HTTP 404 " followed by the status
                // message, while a non-blank body is used verbatim.
                val errorMessage = errorBody?.takeIf { it.isNotBlank() } ?: "HTTP ${response.code()} ${response.message()}"
                Result.failure(
                    KoardException(
                        error = KoardError(
                            shortMessage = errorMessage,
                            errorType = KoardErrorType.KoardServiceErrorType.HttpError(response.code())
                        )
                    )
                )
            }
        } catch (e: CancellationException) {
            // CancellationException is an Exception, so this clause must precede the general one;
            // otherwise cancellation would be swallowed and turned into a ConnectionError.
            throw e
        } catch (e: Exception) {
            // Only one level of cause is included, so an IOException with message "timeout" and no
            // cause gives "IOException: timeout".
            val detail = buildString {
                append(e::class.simpleName ?: "Exception")
                append(": ")
                append(e.message ?: "no error message")
                e.cause?.let { cause ->
                    append(" | Caused by: ${cause::class.simpleName}: ${cause.message}")
                }
            }
            // The throwable is passed to the log so its stack trace is kept, and the same detail
            // text becomes the error's shortMessage.
            KoardLog.e(e, "API call failed: %s", detail)
            Result.failure(
                KoardException(
                    error = KoardError(
                        shortMessage = detail,
                        errorType = KoardErrorType.KoardServiceErrorType.ConnectionError
                    ),
                    cause = e
                )
            )
        }
    }

    /**
     * Like every method below, any failure arrives inside the Result, and only cancellation
     * propagates as an exception.
     */
    override suspend fun getAccount(accountId: String): Result<AccountResponseDto> {
        return safeApiCall { accountsApi.getAccount(accountId) }
    }

    override suspend fun getAccounts(authToken: String): Result<List<AccountResponseDto>> {
        return safeApiCall { accountsApi.getAccounts() }
    }

    override suspend fun updateAccount(
        accountId: String,
        request: UpdateAccountRequestDto
    ): Result<AccountResponseDto> {
        return safeApiCall { accountsApi.updateAccount(accountId, request) }
    }

    override suspend fun getAccountSettings(accountId: String): Result<AccountSettingsResponseDto> {
        return safeApiCall { accountsApi.getAccountSettings(accountId) }
    }

    override suspend fun updateAccountSettings(
        accountId: String,
        request: UpdateAccountSettingsRequestDto
    ): Result<AccountSettingsResponseDto> {
        // The request DTO goes to the API unchanged, and the returned settings DTO is passed back
        // as is, without mapping.
        return safeApiCall { accountsApi.updateAccountSettings(accountId, request) }
    }
}
