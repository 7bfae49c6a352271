package com.pelvinex.kic.sdk.common.status

/**
 * Steps of prepare (70-75, Done last) and the states that stop it.
 */
enum class ThinClientPrepareStatus(val code: Int) : KiCTCStatus {
    SdkInitNotDone(11),
    SdkEnrollNotDone(12),
    Called(70),
    AuthenticationInProgress(71),
    AttestationInProgress(72),
    GettingConfigurations(73),
    ParsingConfigurations(74),
    Done(75),
}
