package com.pelvinex.kic.sdk.common.status

/**
 * Result of unenrolling the device from the kernel app.
 */
enum class UnenrollDeviceStatus(val code: Int) : KiCTCStatus {
    Success(0),
    Failure(1);

    companion object {
        // Any code other than Success's, such as a connector failure, reads as Failure.
        fun fromCode(code: Int): UnenrollDeviceStatus = entries.firstOrNull { it.code == code } ?: Failure
    }
}
