package com.norvilia.merchant.sdk

import android.app.Application
import android.os.Bundle
import androidx.annotation.WorkerThread
import com.norvilia.merchant.sdk.domain.CertificateState
import com.norvilia.merchant.sdk.domain.EnrollmentState
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.KoardSdkReadiness
import com.norvilia.merchant.sdk.domain.ThinClientState
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.api.repository.MerchantRepository
import com.norvilia.merchant.sdk.internal.utils.Kic
import com.norvilia.merchant.sdk.internal.utils.KicErrorMapper
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.KoardPrefsHelper
import com.norvilia.merchant.sdk.internal.utils.KoardTimeEventLogger
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import com.norvilia.merchant.sdk.internal.utils.toDisplayString
import com.norvilia.merchant.sdk.internal.utils.toStoredEnrollmentInfo
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

class KoardMerchantSdk internal constructor(
    private val application: Application,
    private val repository: MerchantRepository,
    private val timeEventLogger: KoardTimeEventLogger,
    private val _readinessState: MutableStateFlow<KoardSdkReadiness>
) {
    
    // ==================== Enrollment ====================

    @WorkerThread
    suspend fun enrollDevice(): String {
        // Throws unless called off the main thread, before any state is read or changed.
        ThreadUtils.checkWorkerThread()
        // Refreshes readiness first so the developer-mode flag checked below reflects the device's
        // current setting.
        refreshReadinessChecks()

        val developerModeActive = _readinessState.value.isDeveloperModeEnabled
        if (developerModeActive) {
            throw KoardException(
                error = KoardError(
                    "Developer mode is enabled. Disable developer mode before enrolling device.",
                    KoardErrorType.KoardServiceErrorType.InvalidRequest
                )
            )
        }

        // The local prefs flag blocks re-enrollment until enrollment data is cleared, even if the
        // server or KiC state differs.
        if (KoardPrefsHelper.getIsDeviceVacEnrolled(application)) {
            throw KoardException(
                error = KoardError(
                    "Device already enrolled. Clear enrollment data before enrolling again.",
                    KoardErrorType.KoardServiceErrorType.InvalidRequest
                )
            )
        }

        val locationId = requireActiveLocation("enrolling device")

        // Marks the device enrolled locally when KiC reports it already is. A transaction config
        // fetch failure is only logged, so the enrollment still counts as successful.
        suspend fun syncAlreadyEnrolled(warning: String): String {
            KoardPrefsHelper.setIsDeviceVacEnrolled(application, true)
            _readinessState.update {
                it.copy(
                    certificateState = CertificateState.Generated,
                    enrollmentState = EnrollmentState.Enrolled,
                    thinClientState = ThinClientState.Started
                )
            }
            runCatching { getTransactionConfig() }.onFailure { KoardLog.w(it, warning) }
            return "Device already enrolled and synchronized."
        }

        // From here on, failures are returned as message text and recorded in readiness state
        // instead of thrown. Only the checks above throw.
        return withContext(Dispatchers.IO) {
            try {
                // Enrolling is set before any work, and each branch below replaces it with
                // Enrolled or Failed.
                _readinessState.update { it.copy(enrollmentState = EnrollmentState.Enrolling) }
                KoardPrefsHelper.generateDeviceKey(application)

                val deviceCerts = ensureDeviceCertificates()
                KoardLog.d("device certs ready: count=%d", deviceCerts.size)
                val request = buildDeviceEnrollRequest(deviceCerts)

                // Step 1: Start timer for enroll_with_visa
                val enrollWithVisaMeasure =
                    timeEventLogger.startMeasure("KOARD_enroll_with_visa_koard_api")

                // Step 2: Enroll with Koard API
                val apiResult = try {
                    // The finally block ends the timer whether this call returns or throws.
                    repository.enrollDevice(request, locationId)
                } finally {
                    // Stop this timer as soon as the Koard API enroll completes.
                    timeEventLogger.endMeasure(
                        "KOARD_enroll_with_visa_koard_api",
                        enrollWithVisaMeasure,
                        Bundle()
                    )
                }

                // The match is case-insensitive. The kid is null when no AUTHENTICITY key is
                // returned, and it is used only for logging.
                val kid = apiResult.response.deviceKeys
                    .firstOrNull { it.keyFun.equals("AUTHENTICITY", ignoreCase = true) }
                    ?.key?.kid

                KoardLog.d(
                    "Enroll API response from EnrollDevice: vacDeviceId=%s, xViaHint=%s, xRandomValue=%s, deviceAuthKid=%s",
                    apiResult.response.vacDeviceId,
                    apiResult.xViaHint,
                    apiResult.xRandomValue,
                    kid
                )

                // Step 3: Complete Visa enrollment
                val enrolledResponse =
                    Kic.completeVisaEnrollment(application, timeEventLogger, apiResult)

                // The flag is set only after Visa enrollment completes, so an earlier failure
                // leaves it false and a retry stays possible.
                KoardPrefsHelper.setIsDeviceVacEnrolled(application, true)

                val storedInfo = enrolledResponse.toStoredEnrollmentInfo()
                KoardLog.d("Device enrolled: %s", storedInfo.toDisplayString())

                _readinessState.update {
                    it.copy(
                        enrollmentState = EnrollmentState.Enrolled,
                        thinClientState = ThinClientState.Started
                    )
                }
                // A config fetch failure is logged and does not turn a completed enrollment into a
                // failure.
                runCatching { getTransactionConfig() }
                    .onFailure { KoardLog.w(it, "Failed to fetch transaction config after enrollment") }
                "Device enrolled successfully"

            } catch (e: KiCSdkException) {
                KoardLog.e(e, "KiC SDK exception during enrollment")
                val koardException = KicErrorMapper.map(e)
                val message = buildString {
                    append("Device enrollment failed: ")
                    append(koardException.error.shortMessage)
                    // This appends the error type's class name, for example " [InvalidRequest]".
                    koardException.error.errorType?.let { append(" [${it::class.simpleName}]") }
                }
                KoardLog.e("Mapped enrollment error: %s", message)
                _readinessState.update {
                    it.copy(
                        enrollmentState = EnrollmentState.Failed(message),
                        thinClientState = ThinClientState.NotStarted
                    )
                }
                message

            } catch (e: KoardException) {
                // AlreadyEnrolled is treated as success and synchronized rather than reported as a
                // failure.
                if (e.error.errorType == KoardErrorType.KicInitializeError.AlreadyEnrolled) {
                    KoardLog.i("Device already enrolled in KiC SDK. Synchronizing KoardMerchantSdk state.")
                    syncAlreadyEnrolled("Failed to fetch transaction config after already-enrolled sync")
                } else {
                    val message = buildString {
                        append("Device enrollment failed: ")
                        append(e.error.shortMessage)
                        e.error.errorType?.let { append(" [${it::class.simpleName}]") }
                    }
                    KoardLog.e(e, "Enrollment error details: %s", message)
                    _readinessState.update {
                        it.copy(
                            enrollmentState = EnrollmentState.Failed(message),
                            thinClientState = ThinClientState.NotStarted
                        )
                    }
                    message
                }
            } catch (e: Exception) {
                val msg = e.message?.trim().orEmpty()

                // The message must match exactly after trimming, so any other init code falls
                // through to the failure branch. Unlike syncAlreadyEnrolled, this path does not
                // fetch the transaction config.
                if (msg == "KiC init failed: 1") {
                    // Use INFO instead of ERROR for "already enrolled" case
                    KoardLog.i("Device already enrolled in KiC SDK (init error 1). Synchronizing KoardMerchantSdk state.")
                    KoardPrefsHelper.setIsDeviceVacEnrolled(application, true)
                    _readinessState.update {
                        it.copy(
                            certificateState = CertificateState.Generated,
                            enrollmentState = EnrollmentState.Enrolled,
                            thinClientState = ThinClientState.Started
                        )
                    }
                    "Device already enrolled and synchronized."
                } else {
                    // Produces text such as "Device enrollment failed: IOException: timeout |
                    // Caused by: SocketException: reset". Only the first cause is included.
                    val details = buildString {
                        append("Device enrollment failed: ")
                        append(e::class.simpleName ?: "Exception")
                        append(": ")
                        append(e.message ?: "no error message")
                        e.cause?.let { cause ->
                            append(" | Caused by: ")
                            append(cause::class.simpleName)
                            cause.message?.let { append(": $it") }
                        }
                    }
                    KoardLog.e(e, "Enrollment exception details: %s", details)
                    _readinessState.update {
                        it.copy(
                            enrollmentState = EnrollmentState.Failed(details),
                            thinClientState = ThinClientState.NotStarted
                        )
                    }
                    details
                }
            }
        }
    }
}
