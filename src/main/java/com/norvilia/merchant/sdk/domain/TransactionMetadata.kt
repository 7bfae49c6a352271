/*
 * Serializable record of one transaction's location, amount, currency, type, key fingerprint and
 * environment, plus optional linked IDs and JSON metadata.
 */
package com.norvilia.merchant.sdk.domain

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Nullable fields default to null, so decoding accepts input that omits them.
 */
@Serializable
data class TransactionMetadata(
    val locationId: String,
    val amount: Int,
    val breakdown: PaymentBreakdown? = null,
    val currency: String,
    val eventId: String? = null,
    val type: String,
    val apiKeyFingerprint: String,
    val env: String,
    val partialAuthTransactionId: String? = null,
    val transactionId: String? = null,
    val metadata: JsonObject? = null
)
