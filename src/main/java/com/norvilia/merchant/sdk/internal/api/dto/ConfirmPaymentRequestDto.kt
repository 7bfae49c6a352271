/*
 * Serializable request body with a required confirm flag and optional event id, amount and
 * breakdown, each defaulting to null.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class ConfirmPaymentRequestDto(
    val confirm: Boolean,
    val eventId: String? = null,
    val amount: Int? = null,
    val breakdown: PaymentBreakdownDto? = null,
)
