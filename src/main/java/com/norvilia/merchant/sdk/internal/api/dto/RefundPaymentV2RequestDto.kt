/*
 * Models the JSON body of a refund request for kotlinx.serialization. Every field is nullable and
 * defaults to null, so an instance can be built from any subset of them.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

@Serializable
internal data class RefundPaymentV2RequestDto(
    val amount: Int? = null,
    val eventId: String? = null,
    @SerialName("card_reader_data")
    val cardReaderData: CardReadDataDto? = null,
    @SerialName("emv_card_data")
    val emvCardData: String? = null,
    @SerialName("emv_general_data")
    val emvGeneralData: String? = null,
    @SerialName("transaction_id")
    val transactionId: String? = null,
    val metadata: JsonObject? = null,
)
