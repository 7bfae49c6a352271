package com.pelvinex.kic.sdk.common.status

/**
 * Progress of a running transaction, sent with OnProgress replies.
 */
enum class OnProgressStatus(val code: Int) : KiCTCStatus {
    CardDetected(106),
    ReadyForCard(107),
}
