/*
 * Describes one transaction record as it appears in JSON, binding each property by @SerialName to
 * a snake_case key so the Kotlin names can differ from the wire names. kotlinx.serialization
 * generates the serializer that decodes and encodes it. The file holds no state or logic beyond
 * this mapping.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Properties without a default must be present in the JSON or decoding throws; these include
 * transaction_id, currency, subtotal, total_amount, created_at, card and reader_identifier.
 * Properties with a default may be left out and then take null, or false for surcharge_applied.
 * The amounts subtotal, tip_amount, tax_amount and total_amount are Int, while surcharge_amount
 * and both rates are Double, so combining them needs a conversion. additional_details and each
 * history entry stay raw JsonObject values, so their keys are not checked until something reads
 * them.
 */
@Serializable
data class TransactionDTO(
    @SerialName("transaction_id")
    val transactionId: String,
    @SerialName("event_id")
    val eventId: String,
    @SerialName("mid")
    val mid: String,
    @SerialName("tid")
    val tid: String,
    @SerialName("processor_mid")
    val processorMid: String,
    @SerialName("processor_tid")
    val processorTid: String,
    @SerialName("account_id")
    val accountId: String,
    @SerialName("device_id")
    val deviceId: String? = null,
    @SerialName("processor")
    val processor: String? = null,
    @SerialName("gateway")
    val gateway: String? = null,
    @SerialName("currency")
    val currency: String,
    @SerialName("location_id")
    val locationId: String? = null,
    @SerialName("gateway_transaction_id")
    val gatewayTransactionId: String? = null,
    @SerialName("subtotal")
    val subtotal: Int,
    @SerialName("tip_amount")
    val tipAmount: Int? = null,
    @SerialName("tip_type")
    val tipType: String? = null,
    @SerialName("tax_amount")
    val taxAmount: Int? = null,
    @SerialName("tax_rate")
    val taxRate: Double? = null,
    @SerialName("total_amount")
    val totalAmount: Int,
    @SerialName("surcharge_applied")
    val surchargeApplied: Boolean = false,
    @SerialName("surcharge_amount")
    val surchargeAmount: Double? = null,
    @SerialName("surcharge_rate")
    val surchargeRate: Double? = null,
    @SerialName("refunded")
    val refunded: Int? = null,
    @SerialName("reversed")
    val reversed: Int? = null,
    @SerialName("created_at")
    val createdAt: Long,
    @SerialName("status")
    val status: TransactionStatus? = null,
    @SerialName("status_reason")
    val statusReason: String? = null,
    @SerialName("payment_method")
    val paymentMethod: String,
    @SerialName("card_type")
    val cardType: String,
    @SerialName("card_brand")
    val cardBrand: String,
    @SerialName("card")
    val card: String,
    @SerialName("additional_details")
    val additionalDetails: JsonObject? = null,
    @SerialName("gateway_transaction_response")
    val gatewayTransactionResponse: GatewayTransactionResponseDTO? = null,
    @SerialName("processor_response_code")
    val processorResponseCode: String? = null,
    @SerialName("processor_response_message")
    val processorResponseMessage: String? = null,
    @SerialName("transaction_type")
    val transactionType: String? = null,
    @SerialName("apple_transaction_id")
    val appleTransactionId: String,
    @SerialName("reader_identifier")
    val readerIdentifier: String,
    @SerialName("owner_id")
    val ownerId: String? = null,
    @SerialName("parent_account_ids")
    val parentAccountIds: List<String>? = null,
    @SerialName("merchant_name")
    val merchantName: String? = null,
    @SerialName("batch_id")
    val batchId: String? = null,
    @SerialName("device_type")
    val deviceType: String? = null,
    @SerialName("history")
    val history: List<JsonObject>? = null
)
