package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Answer to start-up. A non-null [statusCode] is a failure.
 */
@Parcelize
data class StartUpSdkResponseMessage(
    val statusCode: Int? = null,
) : Parcelable
