/*
 * Holds one payment transaction record in read-only properties: account, device and location
 * identifiers, gateway and processor results, card details, status, and the money breakdown.
 * Amounts such as subtotal, taxAmount, tipAmount and totalAmount are Int, while the surcharge and
 * rate fields are Double, so any arithmetic across them needs a conversion.
 */
package com.norvilia.merchant.sdk.domain

/**
 * As a data class, its equals, hashCode, copy and toString use every constructor property. Only
 * the six nullable properties default to null, so callers must pass all the others.
 */
data class KoardTransaction(
    val accountId: String,
    val additionalDetails: KoardAdditionalDetails? = null,
    val appleTransactionId: String,
    val card: String,
    val cardBrand: String,
    val cardType: String,
    val createdAt: Long,
    val currency: String,
    val deviceId: String,
    val eventId: String,
    val gateway: String,
    val gatewayTransactionId: String,
    val gatewayTransactionResponse: KoardGatewayTransaction,
    val locationId: String,
    val merchantName: String,
    val mid: String,
    val ownerId: String? = null,
    val parentAccountIds: List<String>? = null,
    val paymentMethod: String,
    val processor: String,
    val processorMid: String,
    val processorResponseCode: String,
    val processorResponseMessage: String,
    val processorTid: String,
    val readerIdentifier: String,
    val refunded: Int,
    val reversed: Int,
    val status: KoardTransactionStatus,
    val statusReason: String,
    val subtotal: Int,
    val surchargeAmount: Double,
    val surchargeApplied: Boolean,
    val surchargeRate: Double,
    val taxAmount: Int,
    val taxRate: Double,
    val tid: String,
    val tipAmount: Int,
    val tipType: String,
    val totalAmount: Int,
    val transactionId: String,
    val transactionType: String,
    val simplifiedStatus: String,
    val batchId: String? = null,
    val history: List<Map<String, String>>? = null,
    val deviceType: String? = null
)
