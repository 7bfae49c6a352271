package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Version of the kernel app's SDK.
 */
@Parcelize
data class KiCSdkVersionResponseMessage(
    val version: String? = null,
) : Parcelable
