package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and name are required; every other field may be absent and decodes as null.
 */
@Serializable
internal data class AccountResponseDto(
    val id: String,
    val name: String,
    val description: String? = null,
    @SerialName("business_type") val businessType: String? = null,
    @SerialName("contact_email") val contactEmail: String? = null,
    @SerialName("contact_phone") val contactPhone: String? = null,
    val status: String? = null,
    @SerialName("merchant_id") val merchantId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("surcharge_rate") val surchargeRate: Double? = null,
    @SerialName("surcharge_confirmation_required") val surchargeConfirmationRequired: Boolean? = null,
    @SerialName("surcharge_basis") val surchargeBasis: String? = null,
    @SerialName("tax_rate") val taxRate: Double? = null,
    @SerialName("tax_basis") val taxBasis: String? = null,
)
