package com.pelvinex.kic.sdk.connector.service

import android.app.Activity
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.data.Transaction
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.withContext

// Runs the transaction on the IO dispatcher; responses are sent through this producer scope.
suspend fun ProducerScope<TransactionResponseMessage>.startTransactionFlow(activity: Activity, transaction: Transaction) {
    withContext(Dispatchers.IO) {
        // Passes the outer producer scope rather than the withContext scope, so responses go into
        // the caller's channel.
        activity.startTransactionWork(this@startTransactionFlow, transaction)
    }
}
