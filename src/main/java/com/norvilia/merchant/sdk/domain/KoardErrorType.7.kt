package com.norvilia.merchant.sdk.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Sealed so `when` over the error types must handle every case; Parcelable so an error can travel
 * in a Bundle or Intent.
 */
sealed class KoardErrorType : Parcelable {

    sealed class TransactionErrorType : KoardErrorType()

    sealed class NotReady : KoardErrorType() {

        /**
         * Parcelized objects unparcel to the same instance, so equality checks still work.
         */
        @Parcelize
        object ReaderNotStarted : NotReady()

        @Parcelize
        object NotAuthenticated : NotReady()

        @Parcelize
        object DeveloperModeEnabled : NotReady()

        @Parcelize
        object NotEnrolled : NotReady()

        @Parcelize
        object NoActiveLocation : NotReady()

        @Parcelize
        data class PaymentProcessorFailed(val error: String) : NotReady()

        @Parcelize
        data class CertificateFailed(val error: String) : NotReady()

        @Parcelize
        data class EnrollmentFailed(val error: String) : NotReady()

        @Parcelize
        object Preparing : NotReady()

        @Parcelize
        object KernelAppNotInstalled : NotReady()
    }

}
