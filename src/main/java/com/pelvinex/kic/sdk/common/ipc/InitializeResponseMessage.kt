package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Answer to init: the device certificates, or the failure code in [errorMessage].
 */
@Parcelize
data class InitializeResponseMessage(
    val deviceCerts: List<String> = emptyList(),
    val errorMessage: String? = null,
    val extras: Map<String, String>? = null,
) : Parcelable
