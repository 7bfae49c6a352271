/*
 * Holds a location record decoded from JSON with kotlinx.serialization, where SerialName maps
 * snake_case keys to Kotlin properties.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding needs only id, name and account_id in the JSON; every other field defaults to null when
 * its key is absent.
 */
@Serializable
internal data class LocationResponseDto internal constructor(
    val id: String,
    val name: String,
    val description: String? = null,
    @SerialName("account_id") val accountId: String,
    @SerialName("terminal_id") val terminalId: String? = null,
    @SerialName("processor_config_id") val processorConfigId: String? = null,
    @SerialName("surcharge_rate") val surchargeRate: Double? = null,
    @SerialName("surcharge_confirmation_required") val surchargeConfirmationRequired: Boolean? = null,
    @SerialName("surcharge_basis") val surchargeBasis: String? = null,
    @SerialName("tax_rate") val taxRate: Double? = null,
    @SerialName("tax_basis") val taxBasis: String? = null,
)
