/*
 * Holds a payment's subtotal with optional tax, tip and surcharge figures as a serializable value.
 */
package com.norvilia.merchant.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Only subtotal is required; input being decoded may leave out every other field, which then stays
 * null.
 */
@Serializable
data class PaymentBreakdown(
    val subtotal: Int,
    val taxRate: Double? = null,
    val taxAmount: Int? = null,
    val tipAmount: Int? = null,
    val tipRate: Double? = null,
    val tipType: String? = null,
    val surcharge: Surcharge? = null
)
