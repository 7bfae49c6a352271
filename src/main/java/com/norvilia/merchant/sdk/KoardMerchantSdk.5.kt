package com.norvilia.merchant.sdk

import android.app.Application
import com.norvilia.merchant.sdk.domain.CertificateState
import com.norvilia.merchant.sdk.domain.EnrollmentState
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.KoardSdkReadiness
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.utils.KicErrorMapper
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.KoardPrefsHelper
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class KoardMerchantSdk private constructor(
    private val application: Application,
) {
    private val _readinessState = MutableStateFlow(KoardSdkReadiness())

    // ───────────────── Cert Initialization ─────────────────
    @Suppress("TooGenericExceptionCaught")
    private suspend fun initializeDeviceCertificates(force: Boolean = false): String {
        ThreadUtils.checkWorkerThread()
        val existing = KoardPrefsHelper.getDeviceCerts(application)
        // An empty stored list counts as missing, so initialization runs again. Pass force to
        // regenerate even when certificates exist.
        if (!force && !existing.isNullOrEmpty()) {
            val msg = "Device certificates already stored (${existing.size})."
            KoardLog.d(msg)
            _readinessState.update {
                it.copy(certificateState = CertificateState.Generated)
            }
            return msg
        }

        // The server keys are persisted before KiC runs, so they stay stored even if
        // initialization fails.
        val (encKey, authKey) = provideEnvironmentKeys()
        KoardPrefsHelper.setServerEncPub(application, encKey)
        KoardPrefsHelper.setServerAuthPub(application, authKey)
        KoardLog.d("enc keys (%s)", encKey)
        KoardLog.d("auth keys(%s)", authKey)
        _readinessState.update { it.copy(certificateState = CertificateState.Generating) }

        // Failures inside this block are not thrown. They set CertificateState.Failed and come
        // back as the returned message.
        return try {
            val deviceCerts = runKicInitialization(encKey, authKey)
            // This is caught by the generic handler below and reported as "Exception: KiC returned
            // 0 device certificates".
            if (deviceCerts.isEmpty()) {
                throw Exception("KiC returned 0 device certificates")
            }
            KoardPrefsHelper.saveDeviceCerts(application, deviceCerts)
            val msg = "Refreshed successfully: ${deviceCerts.size}"
            KoardLog.d(msg)
            _readinessState.update { it.copy(certificateState = CertificateState.Generated) }
            msg
        } catch (kicSdkException: KiCSdkException) {
            KoardLog.e(kicSdkException, "KiC SDK exception during cert initialization")
            val koardException = KicErrorMapper.map(kicSdkException)

            // AlreadyEnrolled counts as success: no certificates are saved, but the device is
            // marked VAC-enrolled and readiness becomes Generated and Enrolled.
            if (koardException.error.errorType == KoardErrorType.KicInitializeError.AlreadyEnrolled) {
                KoardLog.i("KiC SDK reported device already initialized for Tap to Pay. Synchronizing KoardMerchantSdk state.")
                KoardPrefsHelper.setIsDeviceVacEnrolled(application, true)
                _readinessState.update {
                    it.copy(
                        certificateState = CertificateState.Generated,
                        enrollmentState = EnrollmentState.Enrolled,
                    )
                }
                "Device already initialized and synchronized."
            } else {
                val errorMsg = "Device cert initialization failed: ${koardException.error.shortMessage}"
                KoardLog.e("Mapped cert init error: %s", errorMsg)
                _readinessState.update { it.copy(certificateState = CertificateState.Failed(errorMsg)) }
                errorMsg
            }
        } catch (e: KoardException) {
            val errorMsg = "Device cert initialization failed: ${e.error.shortMessage}"
            KoardLog.e(e, "Cert init error: %s", errorMsg)
            _readinessState.update {
                it.copy(certificateState = CertificateState.Failed(errorMsg))
            }
            errorMsg
        } catch (e: Exception) {
            // For example: "Device cert initialization failed: IllegalStateException: boom |
            // Caused by: IOException: timeout".
            val errorMsg = buildString {
                append("Device cert initialization failed: ")
                append(e::class.simpleName ?: "Exception")
                append(": ")
                append(e.message ?: "no error message")
                e.cause?.let { cause ->
                    append(" | Caused by: ${cause::class.simpleName}")
                    cause.message?.let { causeMsg ->
                        append(": $causeMsg")
                    }
                }
            }
            KoardLog.e(e, "Cert init error: %s", errorMsg)
            _readinessState.update {
                it.copy(certificateState = CertificateState.Failed(errorMsg))
            }
            errorMsg
        }
    }

    /**
     * Unlike initializeDeviceCertificates, this has no force flag and returns the certificates.
     * Failures propagate to the caller instead of being returned as a message.
     */
    private suspend fun ensureDeviceCertificates(): List<String> {
        val existing = KoardPrefsHelper.getDeviceCerts(application)
        if (!existing.isNullOrEmpty()) return existing

        val (encKey, authKey) = provideEnvironmentKeys()
        KoardPrefsHelper.setServerEncPub(application, encKey)
        KoardPrefsHelper.setServerAuthPub(application, authKey)
        _readinessState.update { it.copy(certificateState = CertificateState.Generating) }

        val deviceCerts = runKicInitialization(encKey, authKey)
        // An empty result is rejected so it is never saved as valid certificates.
        if (deviceCerts.isEmpty()) throw IllegalStateException("KiC returned 0 device certificates")

        KoardPrefsHelper.saveDeviceCerts(application, deviceCerts)
        _readinessState.update { it.copy(certificateState = CertificateState.Generated) }

        return deviceCerts
    }

}
