/*
 * Serializable request body whose JSON keys are the property names as written, and whose eventId
 * defaults to null.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuthPaymentRequestDto(
    val amount: Int,
    val eventId: String? = null
)
