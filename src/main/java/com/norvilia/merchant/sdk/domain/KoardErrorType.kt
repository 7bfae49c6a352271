package com.norvilia.merchant.sdk.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Sealed, so exhaustive `when` expressions over it must handle any subtype added here. Parcelable
 * lets a value travel in a Bundle.
 */
sealed class KoardErrorType : Parcelable {

    @Parcelize
    object GeneralError : KoardErrorType()

    @Parcelize
    object CertificateError : KoardErrorType()

    @Parcelize
    object BLEError : KoardErrorType()

    @Parcelize
    object MainThreadError : KoardErrorType()

    @Parcelize
    object NfcTransactionError : KoardErrorType()

    @Parcelize
    object VACEligibilityError : KoardErrorType()

    @Parcelize
    object DeviceNotProvisionedError : KoardErrorType()

    @Parcelize
    object VACEnrollmentError : KoardErrorType()

    sealed class DeviceIntegrityError : KoardErrorType() {

        @Parcelize
        object EmulatorDetected : DeviceIntegrityError()

        @Parcelize
        object RootDetected : DeviceIntegrityError()

        @Parcelize
        object TamperDetected : DeviceIntegrityError()

        @Parcelize
        object DeveloperModeEnabled : DeviceIntegrityError()

        @Parcelize
        object DebugModeEnabled : DeviceIntegrityError()

        @Parcelize
        object HookDetected : DeviceIntegrityError()

        @Parcelize
        object GenericIntegrityFailure : DeviceIntegrityError()
    }
}
