package com.norvilia.merchant.sdk

import com.norvilia.merchant.sdk.domain.KoardTransactionResponse
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each raw transaction message to a KoardTransactionResponse with the SDK's
 * mapTransactionResponse and passes it on.
 */
internal class TransactionMapCollector(
    private val downstream: FlowCollector<KoardTransactionResponse>,
    private val sdk: KoardMerchantSdk,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        downstream.emit(sdk.mapTransactionResponse(value as TransactionResponseMessage))
    }
}
