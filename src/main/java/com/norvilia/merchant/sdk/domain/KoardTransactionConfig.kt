/*
 * Immutable value listing transaction types, currencies and buttons, with string maps for
 * countries, languages and checksums.
 */
package com.norvilia.merchant.sdk.domain

data class KoardTransactionConfig(
    val transactionTypes: List<String>,
    val currencyCodes: List<String>,
    val supportedButtons: List<String>,
    val supportedCountries: Map<String, String>,
    val supportedLanguages: Map<String, String>,
    val checksums: Map<String, String>,
)
