package com.norvilia.merchant.sdk.domain

import kotlinx.serialization.Serializable

/**
 * Surcharge configuration.
 *
 * @property amount Surcharge amount.
 * @property percentage Surcharge percentage.
 * @property bypass Whether to bypass surcharge.
 */
@Serializable
data class Surcharge(
    val amount: Int? = null,
    val percentage: Double? = null,
    val bypass: Boolean = false,
)
