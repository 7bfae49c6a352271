/*
 * Serializable card read result; pinBypassed and isPINFallback default to false when missing from
 * decoded input.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class CardReadDataDto(
    val id: String,
    val paymentCardData: String,
    val generalCardData: String,
    val outcome: Int,
    val pinBypassed: Boolean = false,
    val isPINFallback: Boolean = false
)
