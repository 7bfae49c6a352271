package com.norvilia.merchant.sdk.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class KoardErrorType : Parcelable {

    // KIC Eligibility Check Errors
    sealed class KicEligibilityError : KoardErrorType() {
        /**
         * A parcelized object is read back as the same singleton, so identity and is checks still
         * hold after unparceling.
         */
        @Parcelize
        object UnsupportedOs : KicEligibilityError()

        @Parcelize
        object HardwareKeystoreNotPresent : KicEligibilityError()

        @Parcelize
        object ECEncryptionNotAvailable : KicEligibilityError()

        @Parcelize
        object AESEncryptionNotAvailable : KicEligibilityError()

        @Parcelize
        object DESEncryptionNotAvailable : KicEligibilityError()

        @Parcelize
        object NfcNotAvailable : KicEligibilityError()

        @Parcelize
        object GooglePlayServicesNotAvailableOrOldVersion : KicEligibilityError()

        @Parcelize
        object EligibilityCheckFailed : KicEligibilityError()
    }

    // KIC Initialization Errors
    sealed class KicInitializeError : KoardErrorType() {
        @Parcelize
        object AlreadyEnrolled : KicInitializeError()

        @Parcelize
        object DeviceAuthPubKidEmpty : KicInitializeError()

        @Parcelize
        object VacDeviceIdEmpty : KicInitializeError()

        @Parcelize
        object XRandomValueEmpty : KicInitializeError()

        @Parcelize
        object Failed : KicInitializeError()
    }

}
