/*
 * Serializable body for a payment reversal request; amount and eventId are nullable and default to
 * null.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class ReversePaymentRequestDto(
    val amount: Int? = null,
    val eventId: String? = null,
)
