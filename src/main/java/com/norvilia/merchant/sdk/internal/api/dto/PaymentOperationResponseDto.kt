package com.norvilia.merchant.sdk.internal.api.dto

import com.norvilia.kotlinx.serialization.SerialName
import com.norvilia.kotlinx.serialization.Serializable

/**
 * Only success is required; a missing message or transaction_id decodes as null.
 */
@Serializable
internal data class PaymentOperationResponseDto(
    val success: Boolean,
    val message: String? = null,
    @SerialName("transaction_id")
    val transactionId: String? = null,
)
