package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import android.os.Bundle
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.common.status.TransactionFinalStatus
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.data.Transaction
import com.pelvinex.kic.sdk.connector.message.KernelMessageParser
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope

/**
 * Sends [transaction] to the kernel and forwards each reply into [scope] until the final one
 * (OnComplete or OnFailure). A bind or send failure is forwarded as a final OnFailure reply that
 * carries its code.
 */
internal suspend fun Activity.startTransactionWork(scope: ProducerScope<TransactionResponseMessage>, transaction: Transaction) {
    val replies = Channel<Bundle>(Channel.UNLIMITED)
    val args = Bundle().apply { putParcelable(KiCThinClientImpl.KEY_TRANSACTION, transaction) }
    try {
        KiCThinClientImpl.send(this, KiCThinClientImpl.MSG_START_TRANSACTION, args, replies)
    } catch (e: KiCSdkException) {
        scope.send(
            TransactionResponseMessage(
                action = TransactionActionStatus.OnFailure.status,
                statusCode = e.errorMessage?.toIntOrNull(),
                finalStatus = TransactionFinalStatus.Failure.status,
            )
        )
        return
    }
    for (reply in replies) {
        val message = KernelMessageParser.parseTransactionResponseMessage(reply)
        scope.send(message)
        if (message.action == TransactionActionStatus.OnComplete.status ||
            message.action == TransactionActionStatus.OnFailure.status
        ) break
    }
}
