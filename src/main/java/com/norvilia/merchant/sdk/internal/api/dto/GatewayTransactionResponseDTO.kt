package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field may be absent and decodes as null.
 */
@Serializable
data class GatewayTransactionResponseDTO(
    @SerialName("approval_code")
    val approvalCode: String? = null,
    @SerialName("authorized_amount")
    val authorizedAmount: Int? = null,
    @SerialName("currency")
    val currency: String? = null,
    @SerialName("processor_response_code")
    val processorResponseCode: String? = null,
    @SerialName("response_code")
    val responseCode: String? = null,
    @SerialName("response_message")
    val responseMessage: String? = null,
    @SerialName("status")
    val status: String? = null,
    @SerialName("type")
    val type: String? = null,
)
