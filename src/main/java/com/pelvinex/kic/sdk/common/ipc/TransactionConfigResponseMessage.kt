package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Answer to the transaction config request; [transactionConfig] is null when the device is not enrolled.
 */
@Parcelize
data class TransactionConfigResponseMessage(
    val transactionConfig: TransactionConfig? = null,
) : Parcelable
