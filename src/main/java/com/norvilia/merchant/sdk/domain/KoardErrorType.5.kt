package com.norvilia.merchant.sdk.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class KoardErrorType : Parcelable {

    /**
     * Sealed, so an exhaustive when over these cases stops compiling when a case is added.
     */
    sealed class KicPrepareError : KoardErrorType() {
        @Parcelize
        object NullSharedSecret : KicPrepareError()

        @Parcelize
        object NullSessionKeys : KicPrepareError()

        @Parcelize
        object FailedResponseVerification : KicPrepareError()

        @Parcelize
        object FailedMacTagVerification : KicPrepareError()

        @Parcelize
        object FailedAuthStatus : KicPrepareError()

        @Parcelize
        object EmptyAuthStatus : KicPrepareError()

        @Parcelize
        object GetSeedListFailure : KicPrepareError()

        @Parcelize
        object CertificatePinningError : KicPrepareError()

        @Parcelize
        object TransactionKeyDerivationFailed : KicPrepareError()

        // Key Rotation Errors
        @Parcelize
        object KeyRotationNeeded : KicPrepareError()

        /**
         * Not every case here is a failure; check for this outcome before treating a case as an
         * error.
         */
        @Parcelize
        object KeyRotationNotNeeded : KicPrepareError()

        @Parcelize
        object KeyRotationSuccess : KicPrepareError()

        @Parcelize
        object KeyRotationFailure : KicPrepareError()

    }


}
