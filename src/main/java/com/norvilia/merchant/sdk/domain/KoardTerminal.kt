/*
 * Immutable value holder describing one terminal's configuration. Only terminalId, name,
 * accountId, mid and tid must be supplied; every other property defaults to null, so callers can
 * build it from partial data.
 */
package com.norvilia.merchant.sdk.domain

/**
 * As a data class it compares and copies by all of its properties. Timestamps stay raw strings,
 * and the three maps hold untyped string pairs.
 */
data class KoardTerminal(
    val terminalId: String,
    val name: String,
    val description: String? = null,
    val accountId: String,
    val merchantName: String? = null,
    val mid: String,
    val tid: String,
    val storeNumber: String? = null,
    val bin: String? = null,
    val vid: String? = null,
    val agentBankNumber: String? = null,
    val merchantCategoryCode: String? = null,
    val terminalCapability: String? = null,
    val currencyCode: String? = null,
    val countryCode: String? = null,
    val processorConfigId: String? = null,
    val status: String? = null,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val deletedAt: String? = null,
    val surchargeRate: Double? = null,
    val surchargeConfirmationRequired: Boolean? = null,
    val surchargeBasis: String? = null,
    val taxRate: Double? = null,
    val taxBasis: String? = null,
    val varSheet: Map<String, String>? = null,
    val batching: Map<String, String>? = null,
    val metadata: Map<String, String>? = null
)
