/*
 * Codes for failures caused by the network, the Android version or a required app update.
 */
package com.pelvinex.kic.sdk.common.status

/**
 * Environmental failures.
 */
enum class GeneralStatus(val code: Int) : KiCTCStatus {
    NoNetworkOrTimedOut(10),
    UnsupportedAndroidVersion(21),
    TapToPayReadyAppUpdateRequired(62),
}
