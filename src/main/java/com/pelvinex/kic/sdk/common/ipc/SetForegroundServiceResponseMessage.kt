package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Answer to entering or leaving the foreground. A non-null [statusCode] is a failure.
 */
@Parcelize
data class SetForegroundServiceResponseMessage(
    val statusCode: Int? = null,
    val statusMessage: String? = null,
) : Parcelable
