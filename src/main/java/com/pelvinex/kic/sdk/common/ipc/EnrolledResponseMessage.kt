package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Answer to enroll: what the enrolled device supports. A non-null [statusCode] is a failure.
 */
@Parcelize
data class EnrolledResponseMessage(
    val vacDeviceId: String? = null,
    val currencyCodes: List<String>? = null,
    val countryCodes: List<String>? = null,
    val transactionTypes: List<String>? = null,
    val checkSums: Map<String, String>? = null,
    val supportedLanguages: Map<String, String>? = null,
    val supportedCountries: Map<String, String>? = null,
    val statusCode: Int? = null,
    val extras: Map<String, String>? = null,
    val supportedAdditionalServices: List<String>? = null,
    val supportedAdditionalDetails: List<String>? = null,
    val supportedButtons: List<String>? = null,
) : Parcelable
