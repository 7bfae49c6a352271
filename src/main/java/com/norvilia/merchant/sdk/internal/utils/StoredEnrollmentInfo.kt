/*
 * Holds reader enrollment data in a serializable form, converts it to the public model and renders
 * it as text. The IPC message comes in through toStoredEnrollmentInfo, which replaces null lists
 * and null map values. toPublicModel then turns absent maps into empty ones, so the public model
 * receives no nulls except statusCode.
 */
package com.norvilia.merchant.sdk.internal.utils

import com.norvilia.merchant.sdk.domain.KoardEnrollmentDetails
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import kotlinx.serialization.Serializable

/**
 * Only vacDeviceId lacks a default, so it must be present when decoding. The maps stay nullable,
 * which keeps an absent map apart from an empty one until toPublicModel.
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

// Null lists become empty lists and null map values become empty strings.
internal fun EnrolledResponseMessage.toStoredEnrollmentInfo(): StoredEnrollmentInfo =
    StoredEnrollmentInfo(
        vacDeviceId ?: "",
        currencyCodes ?: emptyList(),
        countryCodes ?: emptyList(),
        transactionTypes ?: emptyList(),
        checkSums?.mapValues { it.value ?: "" },
        supportedLanguages?.mapValues { it.value ?: "" },
        supportedCountries?.mapValues { it.value ?: "" },
        statusCode,
        extras?.mapValues { it.value ?: "" },
        supportedAdditionalServices ?: emptyList(),
        supportedAdditionalDetails ?: emptyList(),
        supportedButtons ?: emptyList(),
    )

/**
 * Writes one "name: value" line per field, each ending in a newline. Lists are joined with ", "
 * and a null statusCode prints as "null".
 */
internal fun StoredEnrollmentInfo.toDisplayString(): String {
    return buildString {
        append("vacDeviceId: $vacDeviceId").append('\n')
        append("currencyCodes: ${currencyCodes.joinToString()}").append('\n')
        append("countryCodes: ${countryCodes.joinToString()}").append('\n')
        append("transactionTypes: ${transactionTypes.joinToString()}").append('\n')
        append("supportedButtons: ${supportedButtons.joinToString()}").append('\n')
        append("supportedAdditionalServices: ${supportedAdditionalServices.joinToString()}").append('\n')
        append("supportedAdditionalDetails: ${supportedAdditionalDetails.joinToString()}").append('\n')
        // An absent map prints as an empty value; entries appear as key=value, e.g. "a=b, c=d".
        append("supportedCountries: ${(supportedCountries ?: emptyMap()).entries.joinToString()}").append('\n')
        append("supportedLanguages: ${(supportedLanguages ?: emptyMap()).entries.joinToString()}").append('\n')
        append("checkSums: ${(checkSums ?: emptyMap()).entries.joinToString()}").append('\n')
        append("extras: ${(extras ?: emptyMap()).entries.joinToString()}").append('\n')
        append("statusCode: $statusCode").append('\n')
    }
}

/**
 * Arguments are positional, so their order must follow the constructor; same-typed lists or maps
 * swapped by mistake would still compile.
 */
internal fun StoredEnrollmentInfo.toPublicModel(): KoardEnrollmentDetails =
    KoardEnrollmentDetails(
        vacDeviceId,
        currencyCodes,
        countryCodes,
        transactionTypes,
        checkSums ?: emptyMap(),
        supportedLanguages ?: emptyMap(),
        supportedCountries ?: emptyMap(),
        statusCode,
        extras ?: emptyMap(),
        supportedAdditionalServices,
        supportedAdditionalDetails,
        supportedButtons,
    )
