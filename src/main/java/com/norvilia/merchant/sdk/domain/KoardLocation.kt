package com.norvilia.merchant.sdk.domain

/**
 * A merchant location; only id, name and accountId are always present.
 */
data class KoardLocation(
    val id: String,
    val name: String,
    val description: String? = null,
    val accountId: String,
    val terminalId: String? = null,
    val processorConfigId: String? = null,
    val surchargeRate: Double? = null,
    val surchargeConfirmationRequired: Boolean? = null,
    val surchargeBasis: String? = null,
    val taxRate: Double? = null,
    val taxBasis: String? = null,
)
