package com.pelvinex.kic.sdk.common.status

/**
 * Failures of the connection between the thin client and the kernel app.
 */
enum class ConnectorStatus(val code: Int) : KiCTCStatus {
    BindingError(92),
    ConnectorSendError(93),
    KernelParseError(94),
    ConnectorParseError(95),
    KernelAppNotInstalled(96),
    PlayProtectOrVerifyAppDisabled(97),
    KernelAppBusyWithAnotherMerchant(98),
}
