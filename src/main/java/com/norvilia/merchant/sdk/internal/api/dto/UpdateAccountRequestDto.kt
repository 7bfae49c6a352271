package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields are optional; a null field is left out of the request and stays unchanged.
 */
@Serializable
internal data class UpdateAccountRequestDto(
    val name: String? = null,
    val description: String? = null,
    @SerialName("contact_email") val contactEmail: String? = null,
    @SerialName("contact_phone") val contactPhone: String? = null,
)
