/*
 * Declares the suspend contract for reading and updating accounts and their settings; every call
 * reports success or failure through a Result that callers must unwrap.
 */
package com.norvilia.merchant.sdk.internal.api.repository

import com.norvilia.merchant.sdk.internal.api.dto.AccountResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.AccountSettingsResponseDto
import com.norvilia.merchant.sdk.internal.api.dto.UpdateAccountRequestDto
import com.norvilia.merchant.sdk.internal.api.dto.UpdateAccountSettingsRequestDto

internal interface AccountRepository {
    suspend fun getAccount(accountId: String): Result<AccountResponseDto>
    /**
     * Takes an auth token rather than an account ID, and returns a list that may be empty.
     */
    suspend fun getAccounts(authToken: String): Result<List<AccountResponseDto>>
    suspend fun updateAccount(accountId: String, request: UpdateAccountRequestDto): Result<AccountResponseDto>
    suspend fun getAccountSettings(accountId: String): Result<AccountSettingsResponseDto>
    suspend fun updateAccountSettings(accountId: String, request: UpdateAccountSettingsRequestDto): Result<AccountSettingsResponseDto>
}
