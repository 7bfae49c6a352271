package com.norvilia.merchant.sdk.domain

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

public sealed class KoardErrorType : Parcelable {
    /**
     * Errors that may occur while preparing a kic load.
     */
    public sealed class KicPrepareError : KoardErrorType() {
        /**
         * Authentication failed.
         */
        @Parcelize
        public object AuthenticationFailed : KicPrepareError()

        /**
         * Koard SDK initialization has not been done.
         */
        @Parcelize
        public object SdkInitNotDone : KicPrepareError()

        /**
         * Koard SDK enrollment has not been done.
         */
        @Parcelize
        public object SdkEnrollNotDone : KicPrepareError()

        /**
         * Loading the configuration failed.
         */
        @Parcelize
        public object ErrorLoadingConfig : KicPrepareError()

        /**
         * Error communicating with ASI.
         */
        @Parcelize
        public object AsiError : KicPrepareError()

        /**
         * The hardware keystore within the device is not present.
         */
        @Parcelize
        public object HardwareKeystoreNotPresent : KicPrepareError()

        /**
         * Attestation failed.
         */
        @Parcelize
        public object AttestationFailed : KicPrepareError()

        /**
         * Login has failed.
         */
        @Parcelize
        public object DoLoginFailed : KicPrepareError()

        /**
         * Nullable value given unexpected null value during KicPrepare.
         */
        @Parcelize
        public object NullLoginAssertion : KicPrepareError()

        /**
         * Nullable value given unexpected null value during KicPrepare.
         */
        @Parcelize
        public object NullLoginCrypto : KicPrepareError()

        /**
         * Nullable value given unexpected null value during KicPrepare.
         */
        @Parcelize
        public object NullLoginResponse : KicPrepareError()

        /**
         * Nullable value given unexpected null value during KicPrepare.
         */
        @Parcelize
        public object NullLoginResponseBody : KicPrepareError()

        /**
         * Nullable value given unexpected null value during KicPrepare.
         */
        @Parcelize
        public object NullLoginResponseAuthStatus : KicPrepareError()

    }
}
