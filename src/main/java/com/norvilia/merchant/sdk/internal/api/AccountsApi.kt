/*
 * Declares the suspending Retrofit endpoints for reading and updating accounts and their settings.
 * Each returns the raw Response, so the caller decides how to treat non-2xx codes and empty
 * bodies. The relative paths are resolved against the base URL passed to
 * ApiClient.createAccountsApi.
 */
package com.norvilia.merchant.sdk.internal.api

import com.norvilia.merchant.sdk.internal.api.dto.AccountResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.AccountSettingsResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.UpdateAccountRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.UpdateAccountSettingsRequestDto
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PUT
import retrofit2.http.Path

/**
 * Retrofit interface for accounts-related API endpoints.
 */
internal interface AccountsApi {

    @GET("v1/accounts/{accountId}")
    suspend fun getAccount(
        @Path("accountId") accountId: String,
    ): Response<AccountResponseDto>

    /**
     * Takes no paging or filter parameters, so the whole list arrives in one response.
     */
    @GET("v1/accounts")
    suspend fun getAccounts(): Response<List<AccountResponseDto>>

    /**
     * PUT sends the request DTO as the JSON body.
     */
    @PUT("v1/accounts/{accountId}")
    suspend fun updateAccount(
        @Path("accountId") accountId: String,
        @Body request: UpdateAccountRequestDto,
    ): Response<AccountResponseDto>

    @GET("v1/accounts/{accountId}/settings")
    suspend fun getAccountSettings(
        @Path("accountId") accountId: String,
    ): Response<AccountSettingsResponseDto>

    /**
     * The settings endpoint is a sub-path of the same account id.
     */
    @PUT("v1/accounts/{accountId}/settings")
    suspend fun updateAccountSettings(
        @Path("accountId") accountId: String,
        @Body request: UpdateAccountSettingsRequestDto,
    ): Response<AccountSettingsResponseDto>
}
