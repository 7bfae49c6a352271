package com.norvilia.merchant.sdk.internal.utils

import com.norvilia.kotlinx.serialization.Serializable

/**
 * Only vacDeviceId is required when decoding; any other missing field falls back to an empty list
 * or null.
 */
@Serializable
data class StoredEnrollmentInfo(
    val vacDeviceId : String,
    val currencyCodes : List<String> = listOf(),
    val countryCodes : List<String> = listOf(),
    val transactionTypes : List<String> = listOf(),
    val checkSums : Map<String, String>? = null,
    val supportedLanguages : Map<String, String>? = null,
    val supportedCountries : Map<String, String>? = null,
    val statusCode : Int? = null,
    val extras : Map<String, String>? = null,
    val supportedAdditionalServices: List<String> = listOf(),
    val supportedAdditionalDetails: List<String> = listOf(),
    val supportedButtons: List<String> = listOf(),
)
