package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Answer to unenroll; [statusCode] is an UnenrollDeviceStatus code, or the connector failure that stopped it.
 */
@Parcelize
data class UnenrollDeviceResponseMessage(
    val statusCode: Int? = null,
) : Parcelable
