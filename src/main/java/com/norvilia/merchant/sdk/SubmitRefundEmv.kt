/*
 * Forwards an EMV refund submission, with all eight arguments unchanged, to
 * submitCompletedEmvRefund and returns whatever that call returns.
 */
package com.norvilia.merchant.sdk

import kotlinx.serialization.json.JsonObject
import com.norvilia.merchant.sdk.domain.KoardTransactionResponse
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage

/**
 * Arguments are forwarded by position, so reordering these parameters or the callee's would
 * silently swap same-typed values such as the ID strings.
 */
internal suspend fun KoardMerchantSdk.submitRefundEmv(
    transactionId: String,
    amount: Int,
    effectiveEventId: String,
    ipcResponse: TransactionResponseMessage,
    response: KoardTransactionResponse,
    locationId: String?,
    readerTransactionType: String,
    metadataObj: JsonObject?,
) = submitCompletedEmvRefund(
    transactionId,
    amount,
    effectiveEventId,
    ipcResponse,
    response,
    locationId,
    readerTransactionType,
    metadataObj,
)
