/*
 * Exposes an untyped source flow as a flow of KoardTransactionResponse by wrapping each downstream
 * collector in a TransactionMapCollector that also gets the sdk.
 */
package com.norvilia.merchant.sdk

import com.norvilia.merchant.sdk.domain.KoardTransactionResponse
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class StartTransactionFlow(
    private val sourceFlow: Flow<Any?>,
    private val sdk: KoardMerchantSdk
) : Flow<KoardTransactionResponse> {
    /**
     * Each call to collect starts a new collection of sourceFlow.
     */
    override suspend fun collect(collector: FlowCollector<KoardTransactionResponse>) {
        // Start collecting from the source flow with our map collector
        sourceFlow.collect(TransactionMapCollector(collector, sdk))
    }
}
