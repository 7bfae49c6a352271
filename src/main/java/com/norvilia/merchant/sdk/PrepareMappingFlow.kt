/*
 * Presents a flow of reader prepare messages as a flow of domain prepare responses: each collect
 * call collects the source and maps every message through PrepareMappingCollector into the
 * caller's collector.
 */
package com.norvilia.merchant.sdk

import com.norvilia.merchant.sdk.domain.KoardPrepareResponse
import com.pelvinex.kic.sdk.common.ipc.PrepareResponseMessage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PrepareMappingFlow(
    private val source: Flow<PrepareResponseMessage>,
) : Flow<KoardPrepareResponse> {
    override suspend fun collect(collector: FlowCollector<KoardPrepareResponse>) {
        source.collect(PrepareMappingCollector(collector))
    }
}
