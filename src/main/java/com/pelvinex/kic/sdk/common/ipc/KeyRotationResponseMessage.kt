package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Answer to a key rotation. A non-null [statusCode] is a failure.
 */
@Parcelize
data class KeyRotationResponseMessage(
    val statusCode: Int? = null,
) : Parcelable
