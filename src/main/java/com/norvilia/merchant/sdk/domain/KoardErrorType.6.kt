package com.norvilia.merchant.sdk.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 * Parcelable lets an error travel in an Intent or Bundle. Because it is sealed, a new subtype
 * breaks exhaustive when expressions until they handle it.
 */
sealed class KoardErrorType : Parcelable {
    sealed class KoardServiceErrorType : KoardErrorType() {
        /**
         * A POS-side problem occurred before the request was sent to the services. Could have failed on parsing
         * arguments, validating provided data, unsupported parameters, etc. Could be a misconfigured PaymentRequest.
         */
        @Parcelize
        object InvalidRequest : KoardServiceErrorType()

        /**
         * Invalid credentials were provided or authentication could not be performed.
         */
        @Parcelize
        object Unauthorized : KoardServiceErrorType()

        /**
         * Could not perform a request to the servers, likely due to the device being offline.
         */
        @Parcelize
        object ConnectionError : KoardServiceErrorType()

        /**
         * Service returned an unexpected error.
         */
        @Parcelize
        data class HttpError(val errorCode: Int) : KoardServiceErrorType()

        /**
         * Service returned a 404 response.
         */
        @Parcelize
        object NotFound : KoardServiceErrorType()

        /**
         * Service could not be contacted or returned an unexpected (unhandled) response code.
         */
        @Parcelize
        object UnexpectedError : KoardServiceErrorType()

        /**
         * Service returned a response, but not one which seems consistent with its other responses (missing/incorrect data)
         */
        @Parcelize
        object UnparseableResponse : KoardServiceErrorType()
    }

    /**
     * Kept apart from KoardServiceErrorType, so a when over service errors alone never matches
     * this case.
     */
    sealed class KicPrepareError : KoardErrorType() {
        @Parcelize
        object KeyRotationNullResponse : KicPrepareError()
    }
}
