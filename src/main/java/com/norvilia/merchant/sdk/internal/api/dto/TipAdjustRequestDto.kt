/*
 * Serializable tip-adjust request with a required type string and optional amount and percentage
 * fields.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class TipAdjustRequestDto(
    val type: String,
    val amount: Int? = null,
    val percentage: Double? = null,
)
