package com.norvilia.merchant.sdk.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Sealed, so an exhaustive `when` must handle every case. Parcelable, so an error can travel in a
 * Bundle or Intent.
 */
sealed class KoardErrorType : Parcelable {

    /**
     * Nested sealed group, so callers can match all transaction failures at once or single cases.
     */
    sealed class TransactionErrorType : KoardErrorType() {

        @Parcelize
        object TransactionAmountNonPositive: TransactionErrorType()

        @Parcelize
        object RefundMissingParentTransactionId: TransactionErrorType()

        @Parcelize
        object CancelOrEnter : TransactionErrorType()

        @Parcelize
        object CardError : TransactionErrorType()

        @Parcelize
        object NotAuthorisedOrDeclined : TransactionErrorType()

        @Parcelize
         object PinRequired : TransactionErrorType()

        @Parcelize
        object IncorrectPin : TransactionErrorType()

        @Parcelize
        object ProcessingError : TransactionErrorType()

        @Parcelize
        object TryAnotherCard : TransactionErrorType()

        @Parcelize
        object InsertOrSwipe : TransactionErrorType()

        @Parcelize
        object TryAnotherChoice : TransactionErrorType()

        @Parcelize
        object Cancelled : TransactionErrorType()

        @Parcelize
        object StrongCvm : TransactionErrorType()

    }
}
