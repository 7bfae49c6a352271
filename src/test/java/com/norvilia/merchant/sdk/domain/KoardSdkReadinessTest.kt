/*
 * Pins down three things about KoardSdkReadiness: the order in which it reports why transactions
 * cannot run, the status message for each reason, and which conditions count as blocking. Most
 * cases start from a fully ready state and change one or two fields with copy, so each row shows
 * which of two unmet conditions wins. Reasons are checked in this order: kernel app, developer
 * mode, login, certificate, enrollment, location, then reader. An in-progress or idle state along
 * the way reports Preparing, even when a later check has failed.
 */
package com.norvilia.merchant.sdk.domain

import com.norvilia.merchant.sdk.domain.KoardErrorType.NotReady
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KoardSdkReadinessTest {

    /**
     * All seven conditions are met here; the cases copy this state so only the changed fields
     * differ.
     */
    private val ready = KoardSdkReadiness(
        certificateState = CertificateState.Generated,
        enrollmentState = EnrollmentState.Enrolled,
        thinClientState = ThinClientState.Started,
        kernelAppInstalled = true,
        isDeveloperModeEnabled = false,
        isAuthenticated = true,
        hasActiveLocation = true
    )

    @Test
    fun notReadyReasonReportsTheFirstUnmetConditionWithItsMessage() {
        // Each entry pairs a state with the expected reason and its status message. A Generating
        // certificate wins over a failed enrollment because the certificate is checked first. The
        // first entry relies on the constructor defaults leaving the kernel app uninstalled.
        val cases = listOf(
            // Kernel app first, even when everything else is wrong too.
            KoardSdkReadiness(isDeveloperModeEnabled = true) to
                (NotReady.KernelAppNotInstalled to "Visa Kernel app is not installed"),
            // Developer mode before login.
            ready.copy(isDeveloperModeEnabled = true, isAuthenticated = false) to
                (NotReady.DeveloperModeEnabled to "Developer mode is enabled - disable it before processing transactions"),
            // Login before a failed certificate.
            ready.copy(isAuthenticated = false, certificateState = CertificateState.Failed("x")) to
                (NotReady.NotAuthenticated to "Not authenticated - please login first"),
            // Certificate before enrollment.
            ready.copy(certificateState = CertificateState.Failed("no keys"), enrollmentState = EnrollmentState.NotEnrolled) to
                (NotReady.CertificateFailed("no keys") to "Failed to generate certificates: no keys"),
            ready.copy(certificateState = CertificateState.Generating, enrollmentState = EnrollmentState.Failed("e")) to
                (NotReady.Preparing to "Preparing…"),
            // Idle certificate with every other condition met has no reason of its own.
            ready.copy(certificateState = CertificateState.Idle) to (NotReady.Preparing to "Preparing…"),
            // Enrollment before location and reader.
            ready.copy(enrollmentState = EnrollmentState.NotEnrolled, hasActiveLocation = false) to
                (NotReady.NotEnrolled to "Not initialized"),
            ready.copy(enrollmentState = EnrollmentState.Failed("rejected"), thinClientState = ThinClientState.NotStarted) to
                (NotReady.EnrollmentFailed("rejected") to "Enrollment failed: rejected"),
            ready.copy(enrollmentState = EnrollmentState.Enrolling) to (NotReady.Preparing to "Preparing…"),
            // Location before reader.
            ready.copy(hasActiveLocation = false, thinClientState = ThinClientState.Failed("down")) to
                (NotReady.NoActiveLocation to "No location selected"),
            ready.copy(thinClientState = ThinClientState.Failed("down")) to
                (NotReady.PaymentProcessorFailed("down") to "Payment processor failed: down"),
            ready.copy(thinClientState = ThinClientState.NotStarted) to (NotReady.ReaderNotStarted to "Reader not started"),
            ready.copy(thinClientState = ThinClientState.Starting) to (NotReady.Preparing to "Preparing…"),
        )
        // Every listed state has a reason, so each must also report that it is not ready.
        cases.forEach { (state, expected) ->
            assertEquals(state.toString(), expected.first, state.notReadyReason())
            assertEquals(state.toString(), expected.second, state.statusMessage)
            assertFalse(state.toString(), state.isReadyForTransactions)
        }

        // Only the fully met state yields no reason and the ready message.
        assertEquals(null, ready.notReadyReason())
        assertEquals("Ready to process transactions", ready.statusMessage)
        assertTrue(ready.isReadyForTransactions)
    }

    @Test
    fun onlyMissingKernelDeveloperModeOrAFailedStateIsBlocking() {
        // A missing kernel app, developer mode, or a Failed certificate, enrollment or reader
        // state blocks.
        val blocking = listOf(
            ready.copy(kernelAppInstalled = false),
            ready.copy(isDeveloperModeEnabled = true),
            ready.copy(certificateState = CertificateState.Failed("c")),
            ready.copy(enrollmentState = EnrollmentState.Failed("e")),
            ready.copy(thinClientState = ThinClientState.Failed("t")),
        )
        // Being logged out or having no location stops transactions but is not blocking. The same
        // holds for states still in progress.
        val notBlocking = listOf(
            ready,
            ready.copy(isAuthenticated = false, hasActiveLocation = false),
            ready.copy(certificateState = CertificateState.Generating, enrollmentState = EnrollmentState.Enrolling,
                thinClientState = ThinClientState.Starting),
        )
        blocking.forEach { assertTrue(it.toString(), it.hasBlockingIssue) }
        notBlocking.forEach { assertFalse(it.toString(), it.hasBlockingIssue) }
    }
}
