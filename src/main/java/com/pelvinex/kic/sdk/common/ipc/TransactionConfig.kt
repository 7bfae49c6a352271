package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * What the kernel accepts in a transaction.
 */
@Parcelize
data class TransactionConfig(
    val transactionTypes: List<String>? = null,
    val currencyCodes: List<String>? = null,
    val supportedButtons: List<String>? = null,
    val supportedCountries: Map<String, String>? = null,
    val supportedLanguages: Map<String, String>? = null,
    val checksums: Map<String, String>? = null,
) : Parcelable
