/*
 * Serializable login request with optional code, pin and alias fields, each null unless supplied.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class MerchantLoginRequestDto(
    val code: String? = null,
    val pin: String? = null,
    val alias: String? = null,
)
