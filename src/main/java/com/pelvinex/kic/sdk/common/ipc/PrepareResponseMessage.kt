package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One step of prepare: a ThinClientPrepareStatus code, or the error code that ends it.
 */
@Parcelize
data class PrepareResponseMessage(
    val statusCode: Int? = null,
) : Parcelable
