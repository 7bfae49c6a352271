/*
 * Serializable surcharge data with optional amount and percentage fields, plus a bypass flag
 * defaulting to false.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class SurchargeDto(
    val amount: Int? = null,
    val percentage: Double? = null,
    val bypass: Boolean = false,
)
