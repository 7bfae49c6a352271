/*
 * Carries a reader status, the only required field, with nullable transaction, message, code and
 * outcome fields that callers must null-check.
 */
package com.norvilia.merchant.sdk.domain

data class KoardTransactionResponse(
    val readerStatus: KoardReaderStatus,
    val transactionId: String?,
    val transaction: KoardTransaction?,
    val displayMessage: String?,
    val statusCode: Int?,
    val statusCodeDescription: String?,
    val actionStatus: KoardTransactionActionStatus?,
    val finalStatus: KoardTransactionFinalStatus?,
)
