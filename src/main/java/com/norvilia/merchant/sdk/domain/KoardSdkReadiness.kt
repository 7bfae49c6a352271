/*
 * Combines the payment SDK's separate setup states into one snapshot and derives whether
 * transactions can run, which single reason blocks them, and a message for the user.
 * isReadyForTransactions requires every condition at once. notReadyReason checks the same
 * conditions in a fixed priority order and returns null exactly when isReadyForTransactions holds.
 * statusMessage turns that reason into text, and each derived value is recomputed on every read.
 */
package com.norvilia.merchant.sdk.domain

data class KoardSdkReadiness(
    val certificateState: CertificateState = CertificateState.Idle,
    val enrollmentState: EnrollmentState = EnrollmentState.NotEnrolled,
    val thinClientState: ThinClientState = ThinClientState.NotStarted,
    val kernelAppInstalled: Boolean = false,
    val isDeveloperModeEnabled: Boolean = false,
    val isAuthenticated: Boolean = false,
    val hasActiveLocation: Boolean = false
) {

    /**
     * A certificate that is Idle or Generating, or a reader that is only Starting, counts as not
     * ready.
     */
    val isReadyForTransactions: Boolean
        get() = kernelAppInstalled &&
                !isDeveloperModeEnabled &&
                certificateState == CertificateState.Generated &&
                enrollmentState == EnrollmentState.Enrolled &&
                thinClientState == ThinClientState.Started &&
                isAuthenticated &&
                hasActiveLocation

    /**
     * The most basic problem wins: installation, developer mode and authentication come before
     * certificate trouble, and certificate trouble comes before enrollment.
     */
    fun notReadyReason(): KoardErrorType.NotReady? {
        if (!kernelAppInstalled) {
            return KoardErrorType.NotReady.KernelAppNotInstalled
        }
        if (isDeveloperModeEnabled) {
            return KoardErrorType.NotReady.DeveloperModeEnabled
        }
        if (!isAuthenticated) {
            return KoardErrorType.NotReady.NotAuthenticated
        }
        when (certificateState) {
            CertificateState.Generating -> {
                return KoardErrorType.NotReady.Preparing
            }

            is CertificateState.Failed -> {
                return KoardErrorType.NotReady.CertificateFailed(certificateState.error)
            }

            // Idle is not reported here. For example, with enrollment, location and reader all
            // done but the certificate Idle, readiness is false and the code below returns
            // Preparing.
            CertificateState.Idle, CertificateState.Generated -> Unit
        }

        if (isReadyForTransactions) {
            return null
        }

        // Report the first unmet step: enrollment, then location, then reader.
        return when (enrollmentState) {
            EnrollmentState.NotEnrolled -> KoardErrorType.NotReady.NotEnrolled
            is EnrollmentState.Failed -> KoardErrorType.NotReady.EnrollmentFailed(enrollmentState.error)
            EnrollmentState.Enrolling -> KoardErrorType.NotReady.Preparing
            EnrollmentState.Enrolled -> when {
                !hasActiveLocation -> KoardErrorType.NotReady.NoActiveLocation
                else -> when (thinClientState) {
                    is ThinClientState.Failed -> KoardErrorType.NotReady.PaymentProcessorFailed(thinClientState.error)
                    ThinClientState.NotStarted -> KoardErrorType.NotReady.ReaderNotStarted
                    // Started only reaches this branch when something else, such as an Idle
                    // certificate, still blocks readiness.
                    ThinClientState.Starting, ThinClientState.Started -> KoardErrorType.NotReady.Preparing
                }
            }
        }
    }

    val statusMessage: String
        get() = when (val reason = notReadyReason()) {
            null -> "Ready to process transactions"
            KoardErrorType.NotReady.KernelAppNotInstalled -> "Visa Kernel app is not installed"
            KoardErrorType.NotReady.DeveloperModeEnabled -> "Developer mode is enabled - disable it before processing transactions"
            KoardErrorType.NotReady.NotAuthenticated -> "Not authenticated - please login first"
            KoardErrorType.NotReady.NotEnrolled -> "Not initialized"
            KoardErrorType.NotReady.NoActiveLocation -> "No location selected"
            KoardErrorType.NotReady.ReaderNotStarted -> "Reader not started"
            KoardErrorType.NotReady.Preparing -> "Preparing…"
            is KoardErrorType.NotReady.CertificateFailed -> "Failed to generate certificates: ${reason.error}"
            is KoardErrorType.NotReady.EnrollmentFailed -> "Enrollment failed: ${reason.error}"
            is KoardErrorType.NotReady.PaymentProcessorFailed -> "Payment processor failed: ${reason.error}"
        }

    /**
     * Only hard failures and device conditions count here, so this can be false while
     * notReadyReason is non-null, for example when the user is not authenticated.
     */
    val hasBlockingIssue: Boolean
        get() = !kernelAppInstalled ||
                isDeveloperModeEnabled ||
                certificateState is CertificateState.Failed ||
                enrollmentState is EnrollmentState.Failed ||
                thinClientState is ThinClientState.Failed
}
