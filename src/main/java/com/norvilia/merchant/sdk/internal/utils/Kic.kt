/*
 * Drives device enrollment with the thin client in two stages: prepareDeviceCerts obtains a device
 * certificate chain, reusing a cached one or initializing the client, and completeVisaEnrollment
 * later takes the server's enrollment result, validates it, enrolls the device and starts the
 * client SDK. The private helpers make the client calls; each checks the worker thread first and
 * turns client failures into KoardException, either mapped or typed as VACEnrollmentError.
 * Progress is tracked in KoardPrefsHelper: the initialized flag is set after a successful init,
 * the enrolled flag after enrollment, and VAC and enrollment details are saved after that. These
 * flags and details are reset or cleared when a step fails.
 */
package com.norvilia.merchant.sdk.internal.utils

import android.app.Application
import android.os.Build
import android.os.Bundle
import androidx.annotation.WorkerThread
import kotlinx.serialization.json.Json
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.api.repository.DeviceEnrollApiResult
import com.pelvinex.kic.sdk.common.ipc.EnrolledResponseMessage
import com.pelvinex.kic.sdk.common.ipc.InitializeResponseMessage
import com.pelvinex.kic.sdk.connector.data.EnrollmentConfig
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import com.pelvinex.kic.sdk.connector.data.MerchantConfig
import com.pelvinex.kic.sdk.connector.service.KiCThinClient

/** Main entry point used internally to interact with the KIC SDK. */
internal object Kic {

    @WorkerThread
    suspend fun prepareDeviceCerts(
        application: Application,
        serverEncPub: String,
        serverAuthPub: String,
        timeEventLogger: KoardTimeEventLogger,
        visaCloudPosUrl: String,
    ): List<String> {
        ThreadUtils.checkWorkerThread()
        val cachedCerts = KoardPrefsHelper.getDeviceCerts(application)
        // A null or empty cache falls through to a full client initialization. For example, 3
        // cached certs are returned at once without touching the client, which also skips the
        // already-initialized guard in initializeClient.
        if (!cachedCerts.isNullOrEmpty()) {
            KoardLog.d("Using cached KiC cert chain. certCount=%d", cachedCerts.size)
            return cachedCerts
        }
        val certChain =
            initializeClient(
                application = application,
                serverEncPub = serverEncPub,
                serverAuthPub = serverAuthPub,
                timeEventLogger = timeEventLogger,
                visaCloudPosUrl = visaCloudPosUrl,
            )
        // The response's errorMessage is only logged; a response carrying an error still hands
        // back its certs list.
        KoardLog.d(
            "KiC cert chain generated. error=%s certCount=%d",
            certChain.errorMessage,
            certChain.deviceCerts.size,
        )
        // A chain with zero certs is returned unchanged.
        return certChain.deviceCerts
    }

    @WorkerThread
    suspend fun completeVisaEnrollment(
        application: Application,
        timeEventLogger: KoardTimeEventLogger,
        apiResult: DeviceEnrollApiResult,
    ): EnrolledResponseMessage {
        ThreadUtils.checkWorkerThread()
        val enrollApiResponse = apiResult.response
        KoardLog.d(
            "Enroll with Visa response received: deviceKeys=%d, xViaHint present=%s, xRandomValue present=%s",
            enrollApiResponse.deviceKeys.size,
            !enrollApiResponse.xViaHint.isNullOrBlank(),
            !enrollApiResponse.xRandomValue.isNullOrBlank(),
        )

        val vacDeviceId = enrollApiResponse.vacDeviceId
        // Takes the kid of the first key whose keyFun is AUTHENTICITY in any letter case, so
        // "authenticity" matches. Keys with other functions are skipped, and with no match the
        // result is null, which fails the check below.
        val deviceAuthPubKID =
            enrollApiResponse.deviceKeys
                .firstNotNullOfOrNull {
                    if (it.keyFun.equals("AUTHENTICITY", ignoreCase = true)) {
                        it.key.kid
                    } else {
                        null
                    }
                }
        // These two values come from apiResult itself, while the log above reports the fields of
        // its response body.
        val xViaHint = apiResult.xViaHint
        val xRandomValue = apiResult.xRandomValue

        // Fail fast with descriptive errors before attempting SDK calls
        if (xRandomValue.isNullOrBlank()) {
            // The checks run in this order, so a response missing both xRandomValue and xViaHint
            // reports only xRandomValue.
            throw KoardException(error = KoardError("VAC enrollment response missing xRandomValue.", KoardErrorType.VACEnrollmentError))
        }
        if (xViaHint.isNullOrBlank()) {
            throw KoardException(error = KoardError("VAC enrollment response missing xViaHint.", KoardErrorType.VACEnrollmentError))
        }
        if (vacDeviceId.isBlank()) {
            throw KoardException(error = KoardError("VAC enrollment response missing vacDeviceId.", KoardErrorType.VACEnrollmentError))
        }
        if (deviceAuthPubKID.isNullOrBlank()) {
            throw KoardException(error = KoardError("VAC enrollment response missing deviceAuthKeyKid.", KoardErrorType.VACEnrollmentError))
        }

        // Serialize device keys
        val deviceKeys =
            try {
                // A serialization failure does not stop enrollment; saveVacInfo then receives null
                // for deviceKeys.
                Json.encodeToString(enrollApiResponse.deviceKeys)
            } catch (e: Exception) {
                KoardLog.w(e, "Failed to serialize device keys, storing null")
                null
            }

        // Enroll with KIC, rollback local enrollment state on failure, then start the SDK
        var enrolledResponse: EnrolledResponseMessage
        // Enrollment and both saves share one try, so a failure in either save also triggers the
        // rollback. The VAC and enrollment details are written only after the client has accepted
        // the enrollment.
        try {
            enrolledResponse =
            enrollDeviceWithCredential(
                application = application,
                vacDeviceId = vacDeviceId,
                deviceAuthPubKID = deviceAuthPubKID,
                xViaHint = xViaHint,
                xRandomValue = xRandomValue,
            )

        // Persist after KIC enrollment
            KoardPrefsHelper.saveVacInfo(
                application,
                vacDeviceId = vacDeviceId,
                deviceAuthKeyKid = deviceAuthPubKID,
                xViaHint = xViaHint,
                xRandomValue = xRandomValue,
                deviceKeys = deviceKeys,
            )
            KoardPrefsHelper.saveEnrollmentDetails(application, enrolledResponse.toStoredEnrollmentInfo())
        } catch (t: Throwable) {
            // Rollback is skipped for VM errors and ThreadDeath. A failing clear is only logged,
            // so the original throwable is always the one rethrown.
            if (t !is VirtualMachineError && t !is ThreadDeath) {
                runCatching { KoardPrefsHelper.clearEnrollmentState(application) }
                    .onFailure { KoardLog.w(it, "Failed to clear enrollment state after enrollment failure") }
            }
            throw t
        }

        // Startup failures are logged and swallowed: enrollment is already persisted at this
        // point, so the caller still receives the enrolled response.
        try {
            KiCThinClient.getInstance().startUpSdk(application)
            KoardLog.i("KiC startUpSdk completed")
        } catch (t: Throwable) {
            KoardLog.e(t, "KiC startUpSdk failed")
        }

        return enrolledResponse
    }

    @WorkerThread
    private suspend fun initializeClient(
        application: Application,
        serverEncPub: String,
        serverAuthPub: String,
        timeEventLogger: KoardTimeEventLogger,
        visaCloudPosUrl: String,
    ): InitializeResponseMessage {
        ThreadUtils.checkWorkerThread()
        // Refuses to initialize once the NFC-initialized flag is set, so generating a new chain
        // requires that stored state to be cleared first.
        if (KoardPrefsHelper.getIsNfcInitialized(application)) {
            throw KoardException(error = KoardError("Device is already enrolled in the VAC.", KoardErrorType.VACEnrollmentError))
        }
        val eventName = KoardTimeEventLogger.EVENT_INITIALIZE_CLIENT
        // The measurement brackets only the cert-chain call and is closed only when that call
        // returns normally; an exception propagates before endMeasure runs.
        val measureId = timeEventLogger.startMeasure(eventName)
        val response = generateClientCertChain(application, serverEncPub, serverAuthPub, visaCloudPosUrl)
        timeEventLogger.endMeasure(eventName, measureId, Bundle())
        return response
    }

    @WorkerThread
    private suspend fun enrollDeviceWithCredential(
        application: Application,
        vacDeviceId: String,
        deviceAuthPubKID: String,
        xViaHint: String?,
        xRandomValue: String?,
    ): EnrolledResponseMessage {
        ThreadUtils.checkWorkerThread()

        // The hardware keystore lookups only feed the log below and never block enrollment.
        val packageManager = application.packageManager
        val features = packageManager.systemAvailableFeatures
        val hwKeystoreFeature = features.firstOrNull { it.name == "android.hardware.hardware_keystore" }
        // Feature version 100 is only queryable from API 24 on
        val hasHardwareKeystoreFeature =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // This version-aware check is true only when the declared feature version is at
                // least 100; the older branch can only report whether the feature exists at all.
                packageManager.hasSystemFeature("android.hardware.hardware_keystore", 100)
            } else {
                packageManager.hasSystemFeature("android.hardware.hardware_keystore")
            }
        KoardLog.d(
            "Hardware keystore FEATURE_HARDWARE_KEYSTORE = %s >=100 supported=%s (sdk=%d)",
            hwKeystoreFeature,
            hasHardwareKeystoreFeature,
            Build.VERSION.SDK_INT,
        )

        // Repeats the caller's checks because this helper takes nullable hints. After these
        // checks, xViaHint and xRandomValue are smart-cast to non-null String for
        // EnrollmentConfig.
        if (vacDeviceId.isBlank()) {
            throw KoardException(error = KoardError("VAC enrollment response missing vacDeviceId.", KoardErrorType.VACEnrollmentError))
        }
        if (deviceAuthPubKID.isBlank()) {
            throw KoardException(error = KoardError("VAC enrollment response missing deviceAuthPubKID.", KoardErrorType.VACEnrollmentError))
        }
        if (xViaHint.isNullOrBlank()) {
            throw KoardException(error = KoardError("VAC enrollment response missing xViaHint.", KoardErrorType.VACEnrollmentError))
        }
        if (xRandomValue.isNullOrBlank()) {
            throw KoardException(error = KoardError("VAC enrollment response missing xRandomValue.", KoardErrorType.VACEnrollmentError))
        }

        val enrollmentConfig =
            EnrollmentConfig(
                vacDeviceId,
                deviceAuthPubKID,
                xViaHint,
                xRandomValue,
            )

        val enrolledResponseMessage =
            try {
                // Client SDK exceptions go through KicErrorMapper. Anything else is wrapped as
                // VACEnrollmentError, using the throwable's message or a fixed fallback when that
                // message is null.
                KiCThinClient.getInstance().enrollDevice(application, enrollmentConfig)
            } catch (e: KiCSdkException) {
                KoardLog.e(e, "KiC enrollDevice failed: %s", e.errorMessage ?: e.message)
                throw KicErrorMapper.map(e)
            } catch (t: Throwable) {
                KoardLog.e(t, "Unexpected failure invoking KiC enrollDevice")
                throw KoardException(
                    t,
                    KoardError(t.message ?: "VAC enrollDevice call failed.", KoardErrorType.VACEnrollmentError),
                )
            }
        KoardLog.i("enrolledResponseMessage received: statusCode=%s", enrolledResponseMessage.statusCode)
        // Any non-null statusCode, whatever its value, counts as a rejection: both flags are set
        // to false before throwing. Only a null statusCode reaches the enrolled flag below.
        enrolledResponseMessage.statusCode?.let {
            KoardLog.e("VAC enroll - onError, statusCode=%s", it)
            KoardLog.e("vacDeviceId = $vacDeviceId")
            KoardLog.e("deviceAuthPubKID = $deviceAuthPubKID")
            KoardPrefsHelper.setIsVacInitialized(application, false)
            KoardPrefsHelper.setIsDeviceVacEnrolled(application, false)
            throw KoardException(
                error = KoardError("VAC Enrollment failed.", KoardErrorType.VACEnrollmentError),
            )
        }
        KoardPrefsHelper.setIsDeviceVacEnrolled(application, true)
        return enrolledResponseMessage
    }

    @WorkerThread
    private suspend fun generateClientCertChain(
        application: Application,
        serverEncPub: String,
        serverAuthPub: String,
        visaCloudPosUrl: String,
    ): InitializeResponseMessage {
        ThreadUtils.checkWorkerThread()
        KoardLog.d("generateClientCertChain")
        val aboutDevice = KiCThinClient.getInstance().isKernelAppInstalled(application)
        // A missing kernel app is rejected first. When the app is installed, any non-null
        // statusCode from the same check also aborts before init.
        if (!aboutDevice.appInstalled) {
            val error = "Visa kernel app is not installed."
            KoardLog.w("VAC init blocked. appInstalled=%s statusCode=%s error=%s", aboutDevice.appInstalled, aboutDevice.statusCode, error)
            throw KoardException(error = KoardError(error, KoardErrorType.VACEnrollmentError))
        }
        aboutDevice.statusCode?.let { statusCode ->
            val error = "Visa kernel reported status $statusCode. Enable Play Protect and Verify Apps."
            KoardLog.w(error)
            throw KoardException(error = KoardError(error, KoardErrorType.VACEnrollmentError))
        }
        // Eligibility is fetched only for logging; a failure is logged, becomes null and never
        // blocks init.
        val eligibility =
            runCatching { KiCThinClient.getInstance().getKiCEligibility(application) }
                .onFailure { KoardLog.e(it, "Failed to retrieve KiC eligibility") }
                .getOrNull()
        KoardLog.d("VAC eligibility result: %s", eligibility)
        KoardLog.d("=== KiC MerchantConfig Debug ===")
        KoardLog.d("serverBaseUrl = %s", visaCloudPosUrl)
        // Only the presence and length of the server keys are logged, never their values.
        KoardLog.d("serverEncPub present = %s (length=%d)", serverEncPub.isNotBlank(), serverEncPub.length)
        KoardLog.d("serverAuthPub present = %s (length=%d)", serverAuthPub.isNotBlank(), serverAuthPub.length)
        KoardLog.d("device = %s %s (API %d)", Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT)
        KoardLog.d("=== End KiC MerchantConfig Debug ===")
        val initializationResponse =
            try {
                // Language and country are always fixed to en and US here.
                val config =
                    MerchantConfig(visaCloudPosUrl, serverEncPub = serverEncPub, serverAuthPub = serverAuthPub).apply {
                        isoLanguage = "en"
                        isoCountry = "US"
                    }
                KoardLog.d(
                    "Calling KiCThinClient.init() with config: baseUrl=%s, isoLang=%s, isoCountry=%s",
                    config.serverBaseUrl,
                    config.isoLanguage,
                    config.isoCountry,
                )
                val result = KiCThinClient.getInstance().init(application, config)
                KoardLog.d("KiC init succeeded. Cert count=%d", result.deviceCerts.size)
                result
            } catch (e: KiCSdkException) {
                KoardLog.e(e, "Failed to initialize KIC Thin Client")
                // Both failure paths reset the initialized flag to false before throwing. The
                // kernel-app checks above the try throw without touching it.
                KoardPrefsHelper.setIsVacInitialized(application, false)
                throw KicErrorMapper.map(e)
            } catch (t: Throwable) {
                KoardLog.e(t, "Failed to initialize KIC Thin Client")
                KoardPrefsHelper.setIsVacInitialized(application, false)
                throw KoardException(
                    t,
                    KoardError(
                        t.message ?: "Failed to initialize KIC. See cause for details.",
                        KoardErrorType.VACEnrollmentError,
                    ),
                )
            }
        KoardLog.d("vacCertChain received: certCount=%d", initializationResponse.deviceCerts.size)
        // The flag is set true as soon as init returns, even when deviceCerts is empty.
        KoardPrefsHelper.setIsVacInitialized(application, true)
        return initializationResponse
    }
}
