package com.pelvinex.kic.sdk.common.status

/**
 * Outcomes of a transaction that ended without completing.
 */
enum class TransactionStatus(val code: Int) : KiCTCStatus {
    TransactionCancelled(130),
}
