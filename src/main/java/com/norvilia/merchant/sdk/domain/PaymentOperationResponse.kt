package com.norvilia.merchant.sdk.domain

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response from a payment operation.
 *
 * @property success Whether the operation was successful.
 * @property message Optional message.
 * @property transactionId Optional transaction id, serialized as `transaction_id`.
 */
@Serializable
data class PaymentOperationResponse(
    val success: Boolean,
    val message: String? = null,
    @SerialName("transaction_id") val transactionId: String? = null
)
