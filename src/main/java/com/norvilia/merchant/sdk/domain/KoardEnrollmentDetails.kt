package com.norvilia.merchant.sdk.domain

/**
 * Information about the enrolled device
 * */
public data class KoardEnrollmentDetails(
    val vacDeviceId: String,
    val currencyCodes: List<String>,
    val countryCodes: List<String>,
    val transactionTypes: List<String>,
    val checkSums: Map<String, String>,
    val supportedLanguages: Map<String, String>,
    val supportedCountries: Map<String, String>,
    val statusCode: Int?,
    val extras: Map<String, String>,
    val supportedAdditionalServices: List<String>,
    val supportedAdditionalDetails: List<String>,
    val supportedButtons: List<String>,
)
