package com.norvilia.merchant.sdk.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

sealed class KoardErrorType : Parcelable {

    /**
     * Sealed, so adding a subtype breaks exhaustive `when` expressions over this type until they
     * handle it.
     */
    sealed class TransactionErrorType : KoardErrorType() {
        @Parcelize
        object VACResponseParseError : TransactionErrorType()

        @Parcelize
        object TransactionInProgressError : TransactionErrorType()

        @Parcelize
        object DeviceDisabledError : TransactionErrorType()

        @Parcelize
        object ErrorLoadingConfig : TransactionErrorType()

        @Parcelize
        object VACInternalError : TransactionErrorType()

        @Parcelize
        object TransactionApprovedUploadFailed : TransactionErrorType()
    }
}
