/*
 * Drives KoardMerchantSdk end to end under Robolectric against a KernelAppStandIn and a
 * BackendStandIn, with each test building the state it needs through a chain of helpers:
 * initialize points a new instance at the backend's base URL, loggedIn adds a login and an
 * optional active location, and enrolled adds enrollDevice on top. setUp and tearDown share the
 * four lateinit fields and bracket every test: setUp enables NFC, creates an Activity, installs
 * the kernel, starts the backend and drops any leftover SDK instance, while tearDown drops the
 * instance again and stops backend and kernel. Most bodies run inside io, so the JUnit thread
 * blocks while SDK calls run on Dispatchers.IO. Flows from sale, preauth and prepare are collected
 * with last, first or toList, so each test waits for the final reply before asserting.
 */
package com.norvilia.merchant.sdk

import android.app.Activity
import android.app.Application
import android.content.pm.FeatureInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.nfc.NfcAdapter
import android.provider.Settings
import com.norvilia.merchant.backend.BackendStandIn
import com.norvilia.merchant.sdk.domain.AmountType
import com.norvilia.merchant.sdk.domain.CertificateState
import com.norvilia.merchant.sdk.domain.EnrollmentState
import com.norvilia.merchant.sdk.domain.KoardEnvironment
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.KoardKiCEligibility
import com.norvilia.merchant.sdk.domain.KoardLogLevel
import com.norvilia.merchant.sdk.domain.KoardReaderStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionFinalStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionStatus
import com.norvilia.merchant.sdk.domain.PaymentBreakdown
import com.norvilia.merchant.sdk.domain.ThinClientState
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.pelvinex.kic.app.kernel.KernelAppStandIn
import com.pelvinex.kic.sdk.connector.service.KiCThinClientImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.last
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Base64

/**
 * One test per job of JOBS.md (and one per harmless mistake a job checks), through
 * [KoardMerchantSdk] as the README's example joins it: NFC present, the kernel app stand-in
 * installed, the backend stand-in started, the SDK pointed at it, SDK calls on a worker thread.
 */
@RunWith(RobolectricTestRunner::class)
class KoardMerchantSdkJobsTest {

    private lateinit var application: Application
    private lateinit var activity: Activity
    /**
     * A var because tests that need a different kernel stop this one and install another; tearDown
     * stops whichever is current.
     */
    private lateinit var kernel: KernelAppStandIn
    private lateinit var backend: BackendStandIn

    @Before
    fun setUp() {
        application = RuntimeEnvironment.getApplication()
        // NFC is declared both as a system feature and as an available FeatureInfo; the readiness
        // test later turns only the first off and expects eligibility to fail.
        shadowOf(application.packageManager).apply {
            setSystemFeature(PackageManager.FEATURE_NFC, true)
            addSystemAvailableFeature(FeatureInfo().apply { name = PackageManager.FEATURE_NFC })
        }
        // Started before initialize, so its start is not a foreground transition for the SDK.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        kernel = KernelAppStandIn.install(application)
        backend = BackendStandIn.start()
        // Robolectric keeps static state, so an instance another test class left is let go first.
        io { if (KoardMerchantSdk.isInitialized()) KoardMerchantSdk.getInstance().deinit() }
    }

    @After
    fun tearDown() {
        // Dropping the instance here means every test starts with isInitialized false, which
        // startSdk_getInstanceBeforeInitializeThrows asserts directly.
        io { if (KoardMerchantSdk.isInitialized()) KoardMerchantSdk.getInstance().deinit() }
        backend.stop()
        kernel.stop()
    }

    /**
     * Blocks the calling thread until the block finishes and rethrows its failure, so a failing
     * SDK call fails the test; it returns Unit, which lets test bodies be written as `= io { ...
     * }`.
     */
    private fun io(block: suspend () -> Unit) = runBlocking { withContext(Dispatchers.IO) { block() } }

    /**
     * Being inline, the lambda runs in the caller's context, so inside io it may call suspend
     * functions, which assertThrows does not allow; reified lets `e is T` check the type at
     * runtime.
     */
    private inline fun <reified T : Throwable> thrown(block: () -> Unit): T {
        try {
            block()
        } catch (e: Throwable) {
            // A throwable of another type is rethrown unchanged, so an unexpected exception shows
            // up as itself rather than as a failed expectation.
            if (e is T) return e
            throw e
        }
        // Reached only when the block returned normally.
        throw AssertionError("Expected ${T::class.simpleName}")
    }

    private fun initialize(apiKey: String = backend.apiKey): KoardMerchantSdk {
        val url = backend.baseUrl
        // Passes the backend's base URL three times, twice with a trailing slash and once without;
        // logging is off. Each call makes a new instance, which startSdk asserts with
        // assertNotSame.
        KoardMerchantSdk.initialize(application, apiKey, KoardEnvironment.Custom("$url/", "$url/", url), logLevel = KoardLogLevel.NONE)
        return KoardMerchantSdk.getInstance()
    }

    /**
     * A null locationId skips setActiveLocation, for tests that need a logged-in session with no
     * active location.
     */
    private suspend fun loggedIn(locationId: String? = "loc_pier") = initialize().apply {
        assertTrue(login(backend.merchantCode, backend.merchantPin))
        locationId?.let { setActiveLocation(it) }
    }

    /**
     * The exact success text is compared, so a change in the SDK's wording fails every test that
     * enrolls.
     */
    private suspend fun enrolled(locationId: String = "loc_pier") = loggedIn(locationId).apply {
        assertEquals("Device enrolled successfully", enrollDevice())
    }

    /**
     * Writes 1 or 0 to the global development setting that the SDK's readiness checks read.
     */
    private fun developerMode(on: Boolean) =
        Settings.Global.putInt(application.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, if (on) 1 else 0)

    /**
     * The non-null assertion throws if the final reply carries no transaction, so it is only for
     * taps expected to succeed.
     */
    private suspend fun KoardMerchantSdk.paid(amount: Int, breakdown: PaymentBreakdown? = null) =
        sale(activity, amount, breakdown).last().transaction!!

    // 1. Start the SDK

    @Test
    fun startSdk_checksKernelStartsEnrolledThinClientAndDropsSessionOfAnotherKey() = io {
        val sdk = enrolled()
        assertSame(sdk, KoardMerchantSdk.instance)
        val again = initialize()
        assertNotSame(sdk, again)
        // Same key: session kept, kernel checked and the enrolled device's thin client started.
        val readiness = withTimeout(5_000) { again.readinessState.first { it.thinClientState == ThinClientState.Started } }
        assertTrue(readiness.isReadyForTransactions)
        // A different API key still yields an initialized instance, but without the earlier login
        // or active location.
        val other = initialize(apiKey = "sk_another")
        assertTrue(KoardMerchantSdk.isInitialized())
        assertFalse(other.isAuthenticated())
        assertNull(other.activeLocationId)
    }

    @Test
    fun startSdk_comingToTheForegroundRefreshesReadiness() {
        // lateinit because io's block returns Unit, so the instance has to leave it through a
        // captured variable.
        lateinit var sdk: KoardMerchantSdk
        io { sdk = enrolled() }
        developerMode(true)
        // Unlike the Activity from setUp, this one starts after initialize, so its start counts as
        // coming to the foreground and triggers the refresh awaited below.
        Robolectric.buildActivity(Activity::class.java).setup()
        io {
            withTimeout(5_000) {
                // Developer mode was switched on just before, so the refreshed state must show it
                // and a thin client that is not started.
                sdk.readinessState.first { it.isDeveloperModeEnabled && it.thinClientState == ThinClientState.NotStarted }
            }
        }
    }

    @Test
    fun startSdk_getInstanceBeforeInitializeThrows() {
        assertFalse(KoardMerchantSdk.isInitialized())
        // The two accessors fail differently: getInstance with IllegalStateException, the instance
        // property with KoardException carrying SdkNotInitialized.
        assertThrows(IllegalStateException::class.java) { KoardMerchantSdk.getInstance() }
        val e = assertThrows(KoardException::class.java) { KoardMerchantSdk.instance }
        assertSame(KoardErrorType.SdkNotInitialized, e.error.errorType)
    }

    // 2. Log in and out

    @Test
    fun logInAndOut_byCodeOrAlias() = io {
        val sdk = initialize()
        assertTrue(sdk.login(backend.merchantCode, backend.merchantPin))
        assertTrue(sdk.isAuthenticated() && sdk.readinessState.value.isAuthenticated)
        sdk.logout()
        assertFalse(sdk.isAuthenticated() || sdk.readinessState.value.isAuthenticated)
        // The alias is padded with spaces and is still expected to log in.
        assertTrue(sdk.login(" ${backend.merchantAlias} "))
        // The session the alias gave is the one later requests carry.
        assertTrue(sdk.getLocations().isSuccess)
    }

    @Test
    fun logIn_wrongPinGivesFalseAndBlankAliasThrowsBeforeAnyRequest() = io {
        val sdk = initialize()
        // A wrong PIN is a false result, not an exception, and leaves the instance
        // unauthenticated.
        assertFalse(sdk.login(backend.merchantCode, "0000"))
        assertFalse(sdk.isAuthenticated())
        // A request would come back as false; the blank alias never gets that far.
        thrown<IllegalArgumentException> { sdk.login("  ") }
    }

    // 3. Locations

    @Test
    fun locations_listLookUpSetAndRefreshActive() = io {
        val sdk = loggedIn(locationId = null)
        // The backend returns the locations in this order, and the assertion depends on it.
        assertEquals(listOf("loc_pier", "loc_market"), sdk.getLocations().getOrThrow().map { it.id })
        assertEquals("Market Hall", sdk.getLocation("loc_market").getOrThrow().name)
        sdk.setActiveLocation("loc_market")
        assertEquals("loc_market", sdk.activeLocationId)
        assertEquals("Market Hall", sdk.activeLocation.value?.name)
        assertTrue(sdk.readinessState.value.hasActiveLocation)
        // A new instance knows only the stored id; refresh fetches the location.
        val again = initialize()
        assertNull(again.activeLocation.value)
        assertEquals("Market Hall", again.refreshActiveLocation()?.name)
        assertEquals("loc_market", again.activeLocation.value?.id)
    }

    @Test
    fun locations_switchingWhileEnrolledMovesTheDeviceFirst() = io {
        val sdk = enrolled("loc_pier")
        sdk.setActiveLocation("loc_market")
        // Reads the device's location from the backend itself, showing setActiveLocation moved the
        // enrolled device there.
        assertEquals("loc_market", backend.deviceLocation(sdk.getVacDeviceId()!!))
        // A move the backend refuses keeps the active location.
        thrown<KoardException> { sdk.setActiveLocation("loc_nowhere") }
        // The refused move to loc_nowhere leaves the earlier active location in place.
        assertEquals("loc_market", sdk.activeLocationId)
    }

    @Test
    fun locations_beforeLoginThrow() = io {
        val sdk = initialize()
        thrown<KoardException> { sdk.getLocations() }
        thrown<KoardException> { sdk.getLocation("loc_pier") }
        thrown<KoardException> { sdk.setActiveLocation("loc_pier") }
    }

    // 4. Look up terminal and account

    @Test
    fun lookUpTerminalAndAccount() = io {
        val sdk = loggedIn(locationId = null)
        val terminal = sdk.getTerminal("term_market_1").getOrThrow()
        assertEquals("MRKT0001", terminal.tid)
        assertEquals("0042", terminal.storeNumber)
        // The empty value under "manager" is expected to be kept, not dropped.
        assertEquals(mapOf("floor" to "1", "manager" to ""), terminal.metadata)
        assertEquals(true, terminal.surchargeConfirmationRequired)
        val account = sdk.getMerchantAccount().getOrThrow()
        assertEquals("acct_harbor_01", account.id)
        assertEquals("Harbor Coffee Co.", account.name)
    }

    // 5. Readiness

    @Test
    fun readiness_followsKernelAppDeveloperModeAndNfc() = io {
        val sdk = enrolled()
        assertTrue(sdk.refreshReadinessChecks())
        assertEquals("Ready to process transactions", sdk.readinessState.value.statusMessage)
        // Eligibility on a ready device is true with an empty set of reasons.
        assertEquals(KoardKiCEligibility(true, emptySet()), sdk.checkKiCEligibility())
        developerMode(true)
        assertTrue(sdk.isDeveloperModeEnabled())
        // With developer mode on, the refresh reports not ready and the readiness state names
        // DeveloperModeEnabled as the reason.
        assertFalse(sdk.refreshReadinessChecks())
        assertSame(KoardErrorType.NotReady.DeveloperModeEnabled, sdk.readinessState.value.notReadyReason())
        shadowOf(application.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, false)
        // Developer mode is still on here, yet the expected reasons hold only 85, so the
        // eligibility check is expected not to count developer mode.
        assertEquals(KoardKiCEligibility(false, setOf(85)), sdk.checkKiCEligibility())
        shadowOf(application.packageManager).deletePackage(KiCThinClientImpl.KERNEL_APP_PACKAGE)
        assertFalse(sdk.isKernelAppInstalled())
        // With the kernel package deleted, installKernelApp is expected to start an activity whose
        // data is the store page of KERNEL_APP_PACKAGE.
        sdk.installKernelApp(activity)
        assertEquals(
            Uri.parse("https://play.google.com/store/apps/details?id=${KiCThinClientImpl.KERNEL_APP_PACKAGE}"),
            shadowOf(activity).nextStartedActivity.data,
        )
    }

    // 6. Enroll the device

    @Test
    fun enroll_getsCertificatesEnrollsOnBackendAndKernel() = io {
        val sdk = enrolled("loc_market")
        assertTrue(sdk.isDeviceEnrolled() && sdk.isCertificateGenerated())
        // The kernel returns two device certificates.
        assertEquals(2, sdk.getDeviceCertificates()?.size)
        val vacDeviceId = sdk.getVacDeviceId()!!
        assertEquals("loc_market", backend.deviceLocation(vacDeviceId))
        // The expected hint carries the id of the location the device enrolled at.
        assertEquals("standin-loc_market", sdk.getXViaHint())
        val details = sdk.getEnrollmentDetails()!!
        assertEquals(vacDeviceId, details.vacDeviceId)
        // Enrollment details and transaction config are expected to match what the installed
        // kernel was configured with.
        assertEquals(kernel.config.transactionTypes, details.transactionTypes)
        assertEquals(kernel.config.currencyCodes, sdk.getTransactionConfig()?.currencyCodes)
        assertNull(sdk.readinessState.value.notReadyReason())
    }

    @Test
    fun enroll_withGivenServerKeys() = io {
        val sdk = loggedIn()
        sdk.enableNfcTransactionsAsync("enc-key", "auth-key")
        // Keys passed to enableNfcTransactionsAsync are stored as given, and enrollment uses the
        // active location loc_pier.
        assertEquals("enc-key" to "auth-key", sdk.getServerEncPub() to sdk.getServerAuthPub())
        assertTrue(sdk.isDeviceEnrolled() && sdk.isNfcSupported())
        assertEquals("loc_pier", backend.deviceLocation(sdk.getVacDeviceId()!!))
        assertEquals(EnrollmentState.Enrolled, sdk.readinessState.value.enrollmentState)
    }

    @Test
    fun enroll_refusedWithoutLocationWithDeveloperModeOnOrTwice() = io {
        val sdk = loggedIn(locationId = null)
        // Enrolling needs an active location, then developer mode off; each refusal throws and
        // leaves the device unenrolled.
        thrown<KoardException> { sdk.enrollDevice() }
        sdk.setActiveLocation("loc_pier")
        developerMode(true)
        thrown<KoardException> { sdk.enrollDevice() }
        assertFalse(sdk.isDeviceEnrolled())
        developerMode(false)
        assertEquals("Device enrolled successfully", sdk.enrollDevice())
        val vacDeviceId = sdk.getVacDeviceId()
        // A second enrollment is refused and keeps the first vacDeviceId.
        thrown<KoardException> { sdk.enrollDevice() }
        assertEquals(vacDeviceId, sdk.getVacDeviceId())
    }

    @Test
    fun enroll_refusedByTheKernelClearsBothFlags() = io {
        val sdk = loggedIn()
        // Certificates can be fetched before enrollment; the kernel returns two.
        assertEquals("Refreshed successfully: 2", sdk.refreshDeviceCertificates())
        // A reinstalled kernel app has lost its init, while the SDK keeps its certificates.
        kernel.stop()
        kernel = KernelAppStandIn.install(application)
        // The exact failure text is compared, and both the enrolled and NFC flags must end false.
        assertEquals("Device enrollment failed: VAC Enrollment failed. [VACEnrollmentError]", sdk.enrollDevice())
        assertFalse(sdk.isDeviceEnrolled() || sdk.isNfcSupported())
    }

    // 7. Renew certificates

    @Test
    fun renewCertificates_fromTheServerKeys() = io {
        val sdk = initialize()
        assertEquals("Refreshed successfully: 2", sdk.refreshDeviceCertificates())
        assertEquals(CertificateState.Generated, sdk.readinessState.value.certificateState)
        // The kernel stand-in's certificates name the hash of the server key they were made from.
        val encKeyHash = java.security.MessageDigest.getInstance("SHA-256").digest(sdk.getServerEncPub()!!.toByteArray())
            .joinToString("") { "%02x".format(it) }
        // Each certificate is Base64-decoded into a string and searched for that hex hash.
        assertTrue(sdk.getDeviceCertificates()!!.any { String(Base64.getDecoder().decode(it)).contains(encKeyHash) })
    }

    // 8. Leave enrollment

    @Test
    fun leaveEnrollment_unenrollFreesTheKernelAndClearIsLocal() = io {
        val sdk = enrolled()
        assertEquals("Device unenrolled successfully.", sdk.unenrollDevice())
        assertFalse(sdk.isDeviceEnrolled())
        assertNull(sdk.getVacDeviceId())
        assertEquals(EnrollmentState.NotEnrolled, sdk.readinessState.value.enrollmentState)
        // The kernel let go too, so enrolling again is a fresh enrollment.
        assertEquals("Device enrolled successfully", sdk.enrollDevice())
        // Clears only the SDK's record; the kernel keeps the device, so the next enroll reports it
        // as already enrolled instead of enrolling afresh.
        sdk.clearEnrollmentState()
        assertFalse(sdk.isDeviceEnrolled())
        assertNull(sdk.getEnrollmentDetails())
        // The kernel still holds the device.
        assertEquals("Device already enrolled and synchronized.", sdk.enrollDevice())
    }

    // 9. Move the device

    @Test
    fun moveDevice_updateDeviceMovesItOnTheBackend() = io {
        val sdk = enrolled("loc_pier")
        sdk.updateDevice("loc_market").getOrThrow()
        assertEquals("loc_market", backend.deviceLocation(sdk.getVacDeviceId()!!))
        // updateDevice moves the device on the backend only; unlike setActiveLocation it leaves
        // the active location at loc_pier.
        assertEquals("loc_pier", sdk.activeLocationId)
    }

    @Test
    fun moveDevice_notEnrolledFails() = io {
        val sdk = loggedIn()
        // The cast fails the test if updateDevice succeeds, since exceptionOrNull then gives null.
        val error = sdk.updateDevice("loc_market").exceptionOrNull() as KoardException
        assertSame(KoardErrorType.KoardServiceErrorType.InvalidRequest, error.error.errorType)
    }

    // 10. Run the reader

    @Test
    fun reader_startPrepareNfcAndReset() = io {
        val sdk = loggedIn()
        // Without enrollment the thin client start is skipped with a message, not an exception.
        assertEquals("Device is not enrolled. Start Thin Client skipped.", sdk.startThinClientIfEnrolled())
        sdk.enrollDevice()
        assertEquals("Thin client started successfully.", sdk.startThinClientIfEnrolled())
        // prepare emits six replies, whose status codes run 70 to 75 in order.
        assertEquals(listOf(70, 71, 72, 73, 74, 75), sdk.prepare().toList().map { it.statusCode })
        val nfc = shadowOf(NfcAdapter.getDefaultAdapter(application))
        // Registering the Activity puts the NFC adapter into reader mode, and unregistering takes
        // it out again.
        sdk.registerActivityForNfc(activity)
        assertTrue(nfc.isInReaderMode)
        sdk.unregisterActivityForNfc(activity)
        assertFalse(nfc.isInReaderMode)
        assertTrue(sdk.resetKernelService().isSuccess)
        // A successful reset leaves the kernel service unbound.
        assertFalse(KiCThinClientImpl.isKernelServiceBound)
    }

    // 11. Take a card payment by tap

    @Test
    fun tap_saleAndPreauthEndInTheBackendTransaction() = io {
        val sdk = enrolled()
        // The total 1250 equals subtotal 1155 plus tax 95; the first reply asks for a tap and the
        // last carries the final status.
        val responses = sdk.sale(activity, 1250, PaymentBreakdown(subtotal = 1155, taxAmount = 95)).toList()
        assertEquals(KoardReaderStatus.readyForTap, responses.first().readerStatus)
        assertEquals(KoardTransactionFinalStatus.Approve, responses.last().finalStatus)
        val sale = sdk.getTransaction(responses.last().transactionId!!).getOrThrow()
        assertEquals(listOf(1250, 1155, 95), listOf(sale.totalAmount, sale.subtotal, sale.taxAmount))
        assertEquals("loc_pier" to KoardTransactionStatus.CAPTURED, sale.locationId to sale.status)
        val auth = sdk.preauth(activity, 800).last().transaction!!
        assertEquals("auth" to KoardTransactionStatus.AUTHORIZED, auth.transactionType to auth.status)
        // Completes 300 of the 800 authorization; the completion is expected to record the
        // authorization's id under partial_auth_transaction_id.
        val completion = sdk.completePartialAuth(activity, auth.transactionId, 300, currency = "USD").last().transaction!!
        assertEquals("auth" to 300, completion.transactionType to completion.totalAmount)
        assertEquals(auth.transactionId, completion.additionalDetails?.data?.get("partial_auth_transaction_id"))
        // The deprecated call with its defaults sends no custom info: a sale at the device's location.
        sdk.updateDevice("loc_market").getOrThrow()
        @Suppress("DEPRECATION")
        val started = sdk.startTransaction(activity, "333").last()
        assertEquals(KoardTransactionFinalStatus.Approve, started.finalStatus)
        // The device was moved to loc_market while the active location stayed loc_pier, so the
        // transaction is expected at the device's location.
        assertEquals(333 to "loc_market", started.transaction?.totalAmount to started.transaction?.locationId)
    }

    @Test
    fun tap_cancelOrTimeoutStopsTheRunningTap() {
        kernel.stop()
        // Replaced before io so that enrolled() enrolls against a kernel that waits ten seconds
        // for a card.
        kernel = KernelAppStandIn.install(application, KernelAppStandIn.Config(cardPresentedAfterMs = 10_000))
        io {
            val sdk = enrolled()
            // A 200 ms tap timeout ends the sale with Abort long before the card would appear.
            assertEquals(KoardTransactionFinalStatus.Abort, sdk.sale(activity, 500, tapTimeoutMs = 200).last().finalStatus)
            val cancelled = sdk.sale(activity, 500)
                .onEach { if (it.readerStatus == KoardReaderStatus.readyForTap) assertTrue(sdk.cancelTransaction().isSuccess) }
                .last()
            assertEquals(KoardTransactionFinalStatus.Abort, cancelled.finalStatus)
            assertNull(cancelled.transaction)
        }
    }

    @Test
    fun tap_refusedWhenNotReadyWhileAnotherRunsOrInAnUnsupportedCurrency() = io {
        val sdk = loggedIn()
        // Refused before any tap because the device is not enrolled.
        assertSame(KoardErrorType.NotReady.NotEnrolled, thrown<KoardException> { sdk.sale(activity, 100) }.error.errorType)
        sdk.enrollDevice()
        thrown<KoardException> { sdk.sale(activity, 100, currency = "XYZ") }
        val running = sdk.sale(activity, 100)
        // The first flow has not been collected yet, so the test expects sale to count a
        // transaction as running from the call itself.
        thrown<KoardException> { sdk.sale(activity, 200) }
        assertEquals(KoardTransactionFinalStatus.Approve, running.last().finalStatus)
    }

    // 12. Refund by tap

    @Test
    fun refundByTap_refundsPartAndLeavesTheRest() = io {
        val sdk = enrolled()
        val sale = sdk.paid(1250)
        // A partial refund of 500 from the 1250 sale; the original then reports 500 refunded.
        val refund = sdk.refund(activity, sale.transactionId, 500, withTap = true)!!.last()
        assertEquals(KoardTransactionFinalStatus.Approve, refund.finalStatus)
        assertEquals("refund" to 500, refund.transaction?.transactionType to refund.transaction?.totalAmount)
        assertEquals(500, sdk.getTransaction(sale.transactionId).getOrThrow().refunded)
    }

    @Test
    fun refundByTap_withoutTapIsRefused() = io {
        val sdk = initialize()
        // A refund without a tap is rejected even with no login, as an argument error.
        thrown<IllegalArgumentException> { sdk.refund(activity, "txn_any", 100, withTap = false) }
    }

    // 13. Change a payment on the backend

    @Test
    fun changePayment_authorizeReverseCaptureTipRefundAndConfirm() = io {
        val sdk = enrolled()
        val auth = sdk.preauth(activity, 1000).last().transaction!!.transactionId
        // 1000 plus 250 gives 1250; the reversal below takes 150 off, leaving 1100, and capture
        // settles at 900.
        assertEquals(1250, sdk.incrementalAuth(auth, 250).getOrThrow().totalAmount)
        assertEquals(1100, sdk.reverse(auth, 150).getOrThrow().totalAmount)
        val captured = sdk.capture(auth, 900, null).getOrThrow()
        assertEquals(900 to KoardTransactionStatus.CAPTURED, captured.totalAmount to captured.status)

        val sale = sdk.paid(1100, PaymentBreakdown(subtotal = 1000, taxAmount = 100)).transactionId
        // Adjusting by a fixed 150 on subtotal 1000 and tax 100 gives 1250.
        assertEquals(1000 + 100 + 150, sdk.adjust(sale, AmountType.FIXED, amount = 150).getOrThrow().totalAmount)
        assertEquals(300, sdk.refund(sale, 300).getOrThrow().totalAmount)
        assertEquals(200, sdk.refundTransaction(sale, 200).getOrThrow().totalAmount)
        // The two refunds of 300 and 200 add up to 500 refunded.
        assertEquals(500, sdk.getTransaction(sale).getOrThrow().refunded)

        // Market Hall holds a 3% surcharge until the customer confirms it.
        sdk.setActiveLocation("loc_market")
        val pending = sdk.paid(2000)
        assertEquals(KoardTransactionStatus.SURCHARGE_PENDING, pending.status)
        val confirmed = sdk.confirm(pending.transactionId, confirm = true).getOrThrow()
        // 3% of 2000 is 60, so the confirmed total is 2060.
        assertEquals(2060 to KoardTransactionStatus.CAPTURED, confirmed.totalAmount to confirmed.status)
    }

    // 14. Look up transactions

    @Test
    fun lookUpTransactions_oneAndPagesOfTheActiveLocation() = io {
        val sdk = enrolled()
        val older = sdk.paid(100).transactionId
        val newer = sdk.paid(200).transactionId
        sdk.setActiveLocation("loc_market")
        sdk.paid(300)
        sdk.setActiveLocation("loc_pier")
        assertEquals(200, sdk.getTransaction(newer).getOrThrow().totalAmount)
        // total counts only the two loc_pier sales; the 300 at loc_market is left out. Newest
        // comes first, so offset 1 gives the older sale.
        val first = sdk.getTransactions(limit = 1, offset = 0).getOrThrow()
        assertEquals(2, first.total)
        assertEquals(listOf(newer), first.transactions.map { it.transactionId })
        assertEquals(listOf(older), sdk.getTransactions(limit = 1, offset = 1).getOrThrow().transactions.map { it.transactionId })
    }

    // 15. Send a receipt

    @Test
    fun sendReceipt_toTheGivenEmail() = io {
        val sdk = enrolled()
        val sale = sdk.paid(450).transactionId
        val sent = sdk.sendReceipt(sale, "buyer@example.com", null).getOrThrow()
        assertTrue(sent.success)
        assertEquals(sale, sent.transactionId)
        // The backend's message names the address the receipt went to.
        assertTrue(sent.message!!.contains("buyer@example.com"))
    }

    // 16. Shut down

    @Test
    fun shutDown_deinitUnenrollsLogsOutUnbindsAndForgetsTheInstance() = io {
        val sdk = enrolled()
        sdk.deinit()
        assertFalse(KoardMerchantSdk.isInitialized())
        // The old object is still queried after deinit and reports neither enrollment nor a
        // session.
        assertFalse(sdk.isDeviceEnrolled() || sdk.isAuthenticated())
        assertFalse(KiCThinClientImpl.isKernelServiceBound)
        // The kernel let go of the device, so a new instance enrolls afresh.
        enrolled()
    }
}
