package com.pelvinex.kic.sdk.common.status

/**
 * Eligibility failure codes, listed in the eligibility response's failure list.
 */
enum class EligibilityStatus(val code: Int) : KiCTCStatus {
    UnsupportedOs(80),
    HardwareKeystoreNotPresent(81),
    ECEncryptionNotAvailable(82),
    AESEncryptionNotAvailable(83),
    DESEncryptionNotAvailable(84),
    NfcNotAvailable(85),
    GooglePlayServicesNotAvailableOrOldVersion(86),
}
