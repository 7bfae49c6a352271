package com.norvilia.merchant.sdk.domain

/**
 * Data class representing a Koard account information
 */
data class KoardAccount(
    val id: String,
    val name: String,
    val description: String? = null,
    val businessType: String? = null,
    val contactEmail: String? = null,
    val contactPhone: String? = null,
    val status: String? = null,
    val merchantId: String? = null,
    val createdAt: String? = null,
    val surchargeRate: Double? = null,
    val surchargeConfirmationRequired: Boolean? = null,
    val surchargeBasis: String? = null,
    val taxRate: Double? = null,
    val taxBasis: String? = null,
)
