package com.norvilia.merchant.sdk.internal.api

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Refund request model.
 */
@Serializable
data class RefundRequestModel(
    val amount: Int?,
    val eventId: String?,
    val metadata: JsonObject? = null
)
