/*
 * Decodes the login response JSON: token must be present, while missing account_id or expires_at
 * fields decode to null.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class MerchantLoginResponseDto(
    val token: String,
    @SerialName("account_id")
    val accountId: String? = null,
    @SerialName("expires_at")
    val expiresAt: String? = null,
)
