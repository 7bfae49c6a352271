/*
 * Serializable request body pairing a required transaction id, sent as transaction_id, with an
 * optional email and phone_number, each defaulting to null.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SendReceiptRequestDto(
    @SerialName("transaction_id")
    val transactionId: String,
    val email: String? = null,
    @SerialName("phone_number")
    val phoneNumber: String? = null
)
