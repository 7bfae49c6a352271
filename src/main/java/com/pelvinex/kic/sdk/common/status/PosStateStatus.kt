package com.pelvinex.kic.sdk.common.status

/**
 * States of the point of sale during a transaction.
 */
enum class PosStateStatus(val code: Int) : KiCTCStatus {
    PosStateStart(109),
    PosStateMsg(112),
    PosStateComplete(120),
}
