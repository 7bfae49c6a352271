/*
 * Holds the serialized result of a payment operation; the optional message and transaction_id
 * fields default to null when missing.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PaymentOperationResponseDto(
    val success: Boolean,
    val message: String? = null,
    @SerialName("transaction_id")
    val transactionId: String? = null,
)
