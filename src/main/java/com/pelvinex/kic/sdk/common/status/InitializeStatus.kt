package com.pelvinex.kic.sdk.common.status

/**
 * Failures of init and enroll.
 */
enum class InitializeStatus(val code: Int) : KiCTCStatus {
    AlreadyEnrolled(1),
    ServerKeyEmpty(2),
    DeviceAuthPubKidEmpty(3),
    VacDeviceIdEmpty(4),
    XRandomValueEmpty(52),
}
