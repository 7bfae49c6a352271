/*
 * Holds the terminal configuration exchanged as JSON through kotlinx.serialization, with
 * @SerialName mapping each snake_case key to a camelCase property. Only terminalId, name,
 * accountId, mid and tid lack defaults, so decoding fails when any of those keys is missing, while
 * every other key may be left out and then stays null.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Kept internal, so only this module sees it. The varSheet, batching and metadata properties hold
 * raw JsonObject trees and are not typed further, so a non-object value under those keys fails
 * decoding.
 */
@Serializable
internal data class TerminalConfigDto(
    @SerialName("terminal_id") val terminalId: String,
    val name: String,
    val description: String? = null,
    @SerialName("account_id") val accountId: String,
    val mid: String,
    val tid: String,
    @SerialName("store_number") val storeNumber: String? = null,
    val bin: String? = null,
    val vid: String? = null,
    @SerialName("agent_bank_number") val agentBankNumber: String? = null,
    @SerialName("merchant_category_code") val merchantCategoryCode: String? = null,
    @SerialName("terminal_capability") val terminalCapability: String? = null,
    @SerialName("currency_code") val currencyCode: String? = null,
    @SerialName("country_code") val countryCode: String? = null,
    @SerialName("processor_config_id") val processorConfigId: String? = null,
    val status: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("deleted_at") val deletedAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null,
    @SerialName("merchant_name") val merchantName: String? = null,
    @SerialName("surcharge_rate") val surchargeRate: Double? = null,
    @SerialName("surcharge_confirmation_required") val surchargeConfirmationRequired: Boolean? = null,
    @SerialName("surcharge_basis") val surchargeBasis: String? = null,
    @SerialName("tax_rate") val taxRate: Double? = null,
    @SerialName("tax_basis") val taxBasis: String? = null,
    @SerialName("var_sheet") val varSheet: JsonObject? = null,
    val batching: JsonObject? = null,
    val metadata: JsonObject? = null,
)
