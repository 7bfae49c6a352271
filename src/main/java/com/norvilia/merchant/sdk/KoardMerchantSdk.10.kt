package com.norvilia.merchant.sdk

import android.app.Application
import android.os.Bundle
import androidx.annotation.WorkerThread
import com.norvilia.merchant.sdk.domain.CertificateState
import com.norvilia.merchant.sdk.domain.EnrollmentState
import com.norvilia.merchant.sdk.domain.KoardEnvironment
import com.norvilia.merchant.sdk.domain.KoardSdkReadiness
import com.norvilia.merchant.sdk.domain.ThinClientState
import com.norvilia.merchant.sdk.internal.api.repository.DeviceEnrollApiResult
import com.norvilia.merchant.sdk.internal.api.repository.MerchantRepository
import com.norvilia.merchant.sdk.internal.utils.Kic
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.KoardPrefsHelper
import com.norvilia.merchant.sdk.internal.utils.KoardTimeEventLogger
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class KoardMerchantSdk {
    private val application: Application

    private val repository: MerchantRepository

    private val environment: KoardEnvironment

    private val timeEventLogger: KoardTimeEventLogger

    private val _readinessState = MutableStateFlow(KoardSdkReadiness())
    /**
     * Start Thin Client. Caches the server keys and enrolls this device with Visa
     * using server-provided encryption/authentication public keys.
     * Requires an active location.
     *
     * It enables NFC transactions by:
     * - Caching server encryption and authentication public keys
     * - Preparing device KIC certificates
     * - Enrolling the device with Visa
     *
     * Must be called on a background thread (WorkerThread).
     *
     * @param serverEncPub RSA public key in PEM format received from the server
     * @param serverAuthPub RSA public key in PEM format received from the server
     */
    //region Timing Log wrapper - measuring thin-client/enroll flow
    @WorkerThread
    suspend fun enableNfcTransactionsAsync(
        serverEncPub: String,
        serverAuthPub: String
    ) {
        ThreadUtils.checkWorkerThread()
        // Resolved before the server keys are cached or any readiness state changes.
        val location = requireActiveLocation("enabling NFC transactions")
        // Cache server's public keys in preferences
        KoardPrefsHelper.setServerEncPub(application, serverEncPub)
        KoardPrefsHelper.setServerAuthPub(application, serverAuthPub)
        _readinessState.update { it.copy(enrollmentState = EnrollmentState.Enrolling) }
        // Start overall enableNfcTransactionsAsync Flow (End measure in a finally block)
        val enableTransactionsMeasureId = timeEventLogger.startMeasure("KOARD_enable_nfc_transactions_total")

        // Captured before the try so the catch block can tell whether certificates were being
        // generated; when reusable certificates existed, a failure keeps the current
        // certificateState instead of marking it Failed.
        val hadReusableCerts = !KoardPrefsHelper.getDeviceCerts(application).isNullOrEmpty()
        try {
            if (!hadReusableCerts) {
                _readinessState.update { it.copy(certificateState = CertificateState.Generating) }
            }
            val deviceCerts = Kic.prepareDeviceCerts(
                application, serverEncPub, serverAuthPub, timeEventLogger,
                environment.visaCloudPosUrl
            )
            // An empty certificate list leaves certificateState unchanged, so it stays Generating
            // when new certificates were being prepared.
            if (deviceCerts.isNotEmpty()) {
                _readinessState.update { it.copy(certificateState = CertificateState.Generated) }
            }
            val enrollRequest = buildDeviceEnrollRequest(deviceCerts)

            //Call the enroll API and track the time
            val enrollWithVisaMeasure = timeEventLogger.startMeasure("KOARD_enroll_with_visa_koard_api")
            // The inner finally ends the enroll measure even when enrollDevice throws; the
            // exception still reaches the outer catch.
            val result: DeviceEnrollApiResult = try {
                repository.enrollDevice(enrollRequest, location)
            } finally {
                timeEventLogger.endMeasure("KOARD_enroll_with_visa_koard_api", enrollWithVisaMeasure, Bundle())
            }

            // Find the device authenticity key id for logging
            val deviceAuthKeyId = result.response.deviceKeys
                .firstOrNull { it.keyFun.equals("AUTHENTICITY", ignoreCase = true) }
                ?.key
                ?.kid
            KoardLog.d(
                "Enroll API response from enableNfcTransactionsAsync: vacDeviceId=%s, xViaHint=%s, xRandomValue=%s, deviceAuthKid=%s",
                result.response.vacDeviceId,
                result.xViaHint,
                result.xRandomValue,
                deviceAuthKeyId,
            )

            Kic.completeVisaEnrollment(
                application = application,
                timeEventLogger = timeEventLogger,
                enrollResult = result
            )

            // Enrolled and Started are set together in one update, so observers never see one
            // without the other.
            _readinessState.update {
                it.copy(
                    enrollmentState = EnrollmentState.Enrolled,
                    thinClientState = ThinClientState.Started
                )
            }
        } catch (error: Throwable) {
            // A null message becomes "Unknown error", which is also the text carried by the Failed
            // states.
            val errorMessage = error.message ?: "Unknown error"
            // Only this exact message, ignoring surrounding whitespace, is swallowed; every other
            // error updates state to Failed and is rethrown.
            if (errorMessage.trim() == "KiC init failed: 1") {
                // KiC init failure code 1 is treated as an existing enrollment.
                KoardPrefsHelper.setIsDeviceVacEnrolled(application, true)
                _readinessState.update {
                    it.copy(
                        certificateState = CertificateState.Generated,
                        enrollmentState = EnrollmentState.Enrolled,
                        thinClientState = ThinClientState.Started
                    )
                }
            } else {
                _readinessState.update {
                    it.copy(
                        certificateState = if (!hadReusableCerts) {
                            CertificateState.Failed(errorMessage)
                        } else {
                            it.certificateState
                        },
                        enrollmentState = EnrollmentState.Failed(errorMessage),
                        thinClientState = ThinClientState.NotStarted
                    )
                }
                // Rethrown after the readiness update, so observers see the failure state before
                // the caller gets the exception.
                throw error
            }
        } finally {
            // Runs on success, on the tolerated init failure and on rethrow, so the total measure
            // is always closed once started.
            timeEventLogger.endMeasure(
                "KOARD_enable_nfc_transactions_total",
                enableTransactionsMeasureId,
                Bundle()
            )
        }
    }
    //endregion

    fun isDeviceProvisioned(): Boolean = false

    fun isAuthenticated(): Boolean {
        // Only the presence of a stored API key is checked, not whether it is still accepted.
        return KoardPrefsHelper.getApiKey(application) != null
    }

    fun isDeviceEnrolled(): Boolean {
        return KoardPrefsHelper.getIsDeviceVacEnrolled(application)
    }

}
