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

    /** Thrown by `KoardMerchantSdk.instance` when `initialize` was not called. */
    @Parcelize
    object SdkNotInitialized : KoardErrorType()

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

    /** Connector, binding and kernel app errors. */
    sealed class KicConnectorError : KoardErrorType() {
        /**
         * Parcelize restores an object as its single instance, so identity checks still hold after
         * unparceling.
         */
        @Parcelize
        object BindingError : KicConnectorError()

        @Parcelize
        object ConnectorSendError : KicConnectorError()

        @Parcelize
        object KernelParseError : KicConnectorError()

        @Parcelize
        object ConnectorParseError : KicConnectorError()

        @Parcelize
        object KernelAppNotInstalled : KicConnectorError()

        @Parcelize
        object PlayProtectOrVerifyAppDisabled : KicConnectorError()

        @Parcelize
        object KernelAppBusyWithAnotherMerchant : KicConnectorError()
    }

    /** General errors: network, Android version and required app updates. */
    sealed class KicGeneralError : KoardErrorType() {
        @Parcelize
        object NoNetworkOrTimedOut : KicGeneralError()

        @Parcelize
        object UnsupportedAndroidVersion : KicGeneralError()

        @Parcelize
        object TapToPayReadyAppUpdateRequired : KicGeneralError()
    }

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

    /**
     * Errors that may occur while preparing a kic load.
     *
     * Sealed, so an exhaustive when over these cases stops compiling when a case is added.
     *
     * Kept apart from KoardServiceErrorType, so a when over service errors alone never matches
     * this case.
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

        @Parcelize
        object KeyRotationNullResponse : KicPrepareError()
    }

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

    /**
     * Nested sealed group, so callers can match all transaction failures at once or single cases.
     *
     * Adding an object here breaks any exhaustive when over these types that has no else branch.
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
