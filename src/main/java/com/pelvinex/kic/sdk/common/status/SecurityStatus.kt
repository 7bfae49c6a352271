package com.pelvinex.kic.sdk.common.status

/**
 * Device integrity findings of the kernel app.
 */
enum class SecurityStatus(val code: Int) : KiCTCStatus {
    EmulatorDetected(1000),
    RootDetected(1001),
    TamperDetected(1002),
    DeveloperModeEnabled(2000),
    DebugModeEnabled(2001),
    HookDetected(2003),
}
