/*
 * Serializable capture request whose amount and breakdown both default to null.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class CapturePaymentRequestDto(
    val amount: Int? = null,
    val breakdown: PaymentBreakdownDto? = null
)
