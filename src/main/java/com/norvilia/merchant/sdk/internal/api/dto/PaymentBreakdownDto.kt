/*
 * Holds a payment's amount breakdown for kotlinx serialization; the surcharge defaults to null
 * when it is missing.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class PaymentBreakdownDto(
    val subtotal: Int,
    val tipAmount: Int,
    val tipType: String,
    val taxAmount: Int,
    val taxRate: Double,
    val surcharge: SurchargeDto? = null,
)
