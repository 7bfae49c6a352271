package com.norvilia.merchant.sdk.internal.api

import com.norvilia.kotlinx.serialization.Serializable
import com.norvilia.kotlinx.serialization.json.JsonObject

/**
 * Refund request model.
 */
@Serializable
data class RefundRequestModel(
    val amount: Int?,
    val eventId: String?,
    val metadata: JsonObject? = null
)
