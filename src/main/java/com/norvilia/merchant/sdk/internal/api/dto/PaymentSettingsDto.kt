/*
 * Maps payment settings JSON with snake_case keys onto Kotlin properties using
 * kotlinx.serialization.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Null defaults let decoding succeed when any of the three keys is absent, leaving that property
 * null.
 */
@Serializable
internal data class PaymentSettingsDto(
    @SerialName("auto_capture") val autoCapture: Boolean? = null,
    @SerialName("default_currency") val defaultCurrency: String? = null,
    @SerialName("transaction_limit") val transactionLimit: Int? = null,
)
