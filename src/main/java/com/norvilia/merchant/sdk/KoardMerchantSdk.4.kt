package com.norvilia.merchant.sdk

import android.app.Application
import androidx.annotation.WorkerThread
import com.norvilia.merchant.sdk.domain.KoardEnvironment
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.utils.KicErrorMapper
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.KoardPrefsHelper
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.data.MerchantConfig
import com.pelvinex.kic.sdk.connector.service.KiCThinClient

class KoardMerchantSdk private constructor(
    private val application: Application,
    private val environment: KoardEnvironment,
) {

    companion object {
        @Volatile
        private var instance: KoardMerchantSdk? = null

    }

    /**
     * Checks that the Kernel App is installed and verified, runs the KiC eligibility check,
     * then calls KiC init() with the given encryption and auth keys.
     *
     * Must be called from a worker thread. Returns the device certificates from KiC init().
     */
    @WorkerThread
    private suspend fun runKicInitialization(
        encKeyJson: String,
        authKeyJson: String,
    ): List<String> {
        // This runs before any KiC call, so a main-thread caller fails before the Kernel App
        // checks.
        ThreadUtils.checkWorkerThread()
        val kicClient = KiCThinClient.getInstance()

        val aboutDevice = kicClient.isKernelAppInstalled(application)
        if (!aboutDevice.appInstalled) {
            val errorMsg = "Kernel App is not installed"
            KoardLog.d(errorMsg)
            throw IllegalStateException(errorMsg)
        }
        // Any non-null status code fails, whatever its value.
        if (aboutDevice.statusCode != null) {
            val errorMsg = "Kernel App verification failed. Status code: ${aboutDevice.statusCode}. Enable Play Protect & verify app scan."
            KoardLog.d(errorMsg)
            throw IllegalStateException(errorMsg)
        }

        try {
            val eligibilityCheckResult = kicClient.getKiCEligibility(application)
            KoardLog.d("VAC eligibilityCheck result: $eligibilityCheckResult")
            val resultMap = eligibilityCheckResult as Map<String, Any?>
            // A missing FailureList counts as no failures. A value of the wrong type throws
            // ClassCastException, which the general catch below wraps.
            val failureList = resultMap["FailureList"] as Set<Any?>? ?: emptySet()
            if (failureList.isNotEmpty()) {
                KoardLog.w("KiC eligibility check failed with codes: $failureList")
                // Failure codes are checked in a fixed priority order.
                val errorType = when {
                    // The first matching code wins, so a set holding both 80 and 85 reports
                    // NfcNotAvailable.
                    failureList.contains(85) -> KoardErrorType.KicEligibilityError.NfcNotAvailable
                    failureList.contains(80) -> KoardErrorType.KicEligibilityError.UnsupportedOs
                    failureList.contains(81) -> KoardErrorType.KicEligibilityError.HardwareKeystoreNotPresent
                    failureList.contains(82) -> KoardErrorType.KicEligibilityError.ECEncryptionNotAvailable
                    failureList.contains(83) -> KoardErrorType.KicEligibilityError.AESEncryptionNotAvailable
                    failureList.contains(84) -> KoardErrorType.KicEligibilityError.DESEncryptionNotAvailable
                    failureList.contains(86) -> KoardErrorType.KicEligibilityError.GooglePlayServicesNotAvailableOrOldVersion
                    else -> KoardErrorType.KicEligibilityError.EligibilityCheckFailed
                }
                throw KoardException(
                    null,
                    KoardError("Device eligibility check failed (codes: $failureList).", errorType),
                )
            }

            val merchantConfig = MerchantConfig(
                p_endpoint = environment.getVisaCloudPosUrl(),
                p_encKey = encKeyJson,
                p_authKey = authKeyJson,
            )
            merchantConfig.setIsoLanguage("en")
            merchantConfig.setIsoCountry("US")
            KoardLog.d("Merchant Config: %s", merchantConfig)

            val initializeResponseMessage = kicClient.init(application, merchantConfig)
            initializeResponseMessage.errorMessage?.trim()?.let {
                // Any errorMessage that is present is a failure, even if it is blank after
                // trimming. Only "1" maps to AlreadyEnrolled.
                if ("1" == it) {
                    // Already enrolled: keep the vacDeviceId from init.getExtras() if one is present.
                    initializeResponseMessage.extras?.get("vacDeviceId")?.trim()?.let { runtimeDeviceId ->
                        if (runtimeDeviceId.isNotEmpty()) {
                            // This is saved before the throw, so the id is kept even though the
                            // caller gets an error.
                            KoardPrefsHelper.setVacDeviceId(application, runtimeDeviceId)
                            KoardLog.i("Recovered vacDeviceId from KiC init.extras on already-enrolled path.")
                        }
                    }
                    throw KoardException(
                        null,
                        KoardError(
                            "Device already enrolled in KiC.",
                            KoardErrorType.KicInitializeError.AlreadyEnrolled,
                        ),
                    )
                }
                val errorMsg = "KiC init failed: $it"
                KoardLog.d(errorMsg)
                throw IllegalStateException(errorMsg)
            }
            KoardLog.d("deviceCerts received: count=%d", initializeResponseMessage.deviceCerts.size)

            // This is reached only when init returned no errorMessage.
            return initializeResponseMessage.deviceCerts
        } catch (kicSdkException: KiCSdkException) {
            KoardLog.e(kicSdkException, "KiC init failed. message=%s errorMessage=%s cause=%s stackTrace=%s",
                kicSdkException.message ?: "null",
                kicSdkException.errorMessage ?: "null",
                kicSdkException.cause?.toString() ?: "null",
                kicSdkException.stackTraceToString())
            throw KicErrorMapper.map(kicSdkException)
        } catch (e: Exception) {
            // Checks inside the try throw these on purpose; rethrowing them unchanged keeps their
            // messages and error types from being rewrapped as an eligibility failure.
            if (e is IllegalStateException || e is KoardException) throw e
            val errorMsg = "VAC eligibility check failed: ${e.message ?: "Unknown error"}"
            KoardLog.d(e, errorMsg)
            throw IllegalStateException(errorMsg, e)
        }
    }

}
