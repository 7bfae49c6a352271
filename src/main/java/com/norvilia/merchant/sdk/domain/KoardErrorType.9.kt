package com.norvilia.merchant.sdk.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelable so an error can be passed in a Bundle or Intent; sealed so a when over it can cover
 * every subtype.
 */
sealed class KoardErrorType : Parcelable {
    /**
     * Adding an object here breaks any exhaustive when over these types that has no else branch.
     */
    sealed class TransactionErrorType : KoardErrorType() {

        @Parcelize
        object PinBypassed : TransactionErrorType()
        @Parcelize
        object PinNotProvided : TransactionErrorType()
        @Parcelize
        object TransactionNotAllowed : TransactionErrorType()
        @Parcelize
        object NotApplicable : TransactionErrorType()
        @Parcelize
        object UnknownStatus : TransactionErrorType()
        @Parcelize
        object TransactionError : TransactionErrorType()
        @Parcelize
        object EnableReader : TransactionErrorType()
        @Parcelize
        object NetworkError : TransactionErrorType()
        @Parcelize
        object AuthenticationFailed : TransactionErrorType()
        @Parcelize
        object CouldNotAttestError : TransactionErrorType()
        @Parcelize
        object AsiError : TransactionErrorType()
        @Parcelize
        object TcConfigError : TransactionErrorType()
        @Parcelize
        object VACResponseFailedError: TransactionErrorType()
    }

}
