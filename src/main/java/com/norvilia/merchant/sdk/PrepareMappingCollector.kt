/*
 * Adapts a collector of domain prepare responses so it can receive reader prepare messages,
 * translating each one as it arrives.
 */
package com.norvilia.merchant.sdk

import com.norvilia.merchant.sdk.domain.KoardPrepareResponse
import com.norvilia.merchant.sdk.domain.KoardPrepareStatus
import com.pelvinex.kic.sdk.common.ipc.PrepareResponseMessage
import kotlinx.coroutines.flow.FlowCollector

internal class PrepareMappingCollector(
    private val downstream: FlowCollector<KoardPrepareResponse>,
) : FlowCollector<PrepareResponseMessage> {
    override suspend fun emit(value: PrepareResponseMessage) {
        // The raw statusCode is kept beside the status derived from it, so callers can still read
        // the exact code.
        downstream.emit(
            KoardPrepareResponse(
                status = KoardPrepareStatus.fromCode(value.statusCode),
                statusCode = value.statusCode,
            ),
        )
    }
}
