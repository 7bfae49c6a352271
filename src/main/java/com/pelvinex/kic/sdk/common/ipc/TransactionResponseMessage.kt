package com.pelvinex.kic.sdk.common.ipc

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * One reply of a transaction: progress, then one final reply whose [action] is OnComplete or
 * OnFailure. [action] and [finalStatus] hold TransactionActionStatus / TransactionFinalStatus strings.
 */
@Parcelize
data class TransactionResponseMessage(
    val action: String? = null,
    val statusCode: Int? = null,
    val displayMessagesList: List<DisplayMessage>? = null,
    val finalStatus: String? = null,
    val transactionId: String? = null,
    val receipt: String? = null,
    val acquirerCustomInfo: String? = null,
    val cvm: String? = null,
    val extras: Map<String, String>? = null,
) : Parcelable
