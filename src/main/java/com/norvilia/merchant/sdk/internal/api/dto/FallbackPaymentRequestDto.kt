/*
 * Serializable pair of an integer amount and a PaymentBreakdownDto; both are required when
 * decoding, since neither has a default.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class FallbackPaymentRequestDto(
    val amount: Int,
    val breakdown: PaymentBreakdownDto,
)
