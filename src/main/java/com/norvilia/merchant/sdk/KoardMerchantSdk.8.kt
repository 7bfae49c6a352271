package com.norvilia.merchant.sdk

import android.app.Application
import android.os.Build
import android.provider.Settings
import androidx.annotation.WorkerThread
import com.norvilia.merchant.sdk.domain.CertificateState
import com.norvilia.merchant.sdk.domain.EnrollmentState
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.KoardKiCEligibility
import com.norvilia.merchant.sdk.domain.KoardSdkReadiness
import com.norvilia.merchant.sdk.domain.ThinClientState
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.norvilia.merchant.sdk.internal.utils.KoardPrefsHelper
import com.norvilia.merchant.sdk.internal.utils.ThreadUtils
import com.pelvinex.kic.sdk.common.status.UnenrollDeviceStatus
import com.pelvinex.kic.sdk.connector.service.KiCThinClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class KoardMerchantSdk private constructor(
    private val application: Application,
) {
    /**
     * All changes go through update, which retries its lambda until the compare-and-set succeeds.
     * Concurrent callers therefore never lose each other's field changes.
     */
    private val _readinessState = MutableStateFlow(KoardSdkReadiness())


    /**
     * Purpose:
     * - Clears enrollment state and forces re-enrollment by clearing certificates and disabling enrollment flag.
     *
     * Behavior:
     * - Resets device enrollment flag, device certificates, enrollment details and transaction config.
     * - Regenerates device certificates.
     * - Updates readiness state for enrollment flow.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Device certificates are refreshed and enrollment is re-initialized.
     */
    @WorkerThread
    suspend fun refreshDeviceCertificates(): String? {
        // The thread check runs before any preference is cleared, so a call on the wrong thread
        // fails before storage changes.
        ThreadUtils.checkWorkerThread()
        KoardPrefsHelper.setIsDeviceVacEnrolled(application, false)
        KoardPrefsHelper.clearDeviceCerts(application)
        KoardPrefsHelper.clearEnrollmentDetails(application)
        KoardPrefsHelper.clearTransactionConfig(application)

        // Storage is wiped before readiness moves to Generating, and regeneration starts only
        // after that. hasActiveLocation is read back from preferences after the clears above, so
        // it reflects whatever they left in place.
        _readinessState.update { currentState ->
            currentState.copy(
                certificateState = CertificateState.Generating,
                enrollmentState = EnrollmentState.NotEnrolled,
                thinClientState = ThinClientState.NotStarted,
                hasActiveLocation = KoardPrefsHelper.getActiveLocationID(application) != null
            )
        }

        // This call returns its result unchanged to the caller.
        return initializeDeviceCertificates(true)
    }

    /**
     * Purpose:
     * - Provides access to stored device certificate chain strings.
     *
     * Behavior:
     * - Reads certificates from preferences.
     * - Returns null if no certificates are stored.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives the device certificate list when available.
     */
    fun getDeviceCertificates(): List<String>? {
        return KoardPrefsHelper.getDeviceCerts(application)
    }

    /**
     * Purpose:
     * - Indicates whether device certificates have been generated and stored.
     *
     * Behavior:
     * - Reads certificates from preferences.
     * - Returns true when a non-empty list is present.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives true if certificates exist, otherwise false.
     */
    fun isCertificateGenerated(): Boolean {
        val deviceCerts = KoardPrefsHelper.getDeviceCerts(application)
        // Null and an empty list both count as not generated.
        return !deviceCerts.isNullOrEmpty()
    }

    /**
     * Purpose:
     * - Returns the stored device key.
     *
     * Behavior:
     * - Reads the device key from preferences.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives the device key or null if not stored.
     */
    fun getStoredDeviceId(): String? {
        return KoardPrefsHelper.getDeviceKey(application)
    }

    /**
     * Purpose:
     * - Returns the stored X-Via hint.
     *
     * Behavior:
     * - Reads the X-Via hint from preferences.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives the X-Via hint or null if not stored.
     */
    fun getXViaHint(): String? {
        return KoardPrefsHelper.getXViaHint(application)
    }

    /**
     * Purpose:
     * - Returns the stored x-random-value.
     *
     * Behavior:
     * - Reads the x-random-value from preferences.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives the x-random-value or null if not stored.
     */
    fun getXRandomValue(): String? {
        return KoardPrefsHelper.getXRandomValue(application)
    }

    /**
     * Purpose:
     * - Returns the stored VAC device ID.
     *
     * Behavior:
     * - Reads the VAC device ID from preferences.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives the VAC device ID or null if not stored.
     */
    fun getVacDeviceId(): String? {
        return KoardPrefsHelper.getVacDeviceId(application)
    }

    /**
     * Purpose:
     * - Returns the stored device keys JSON.
     *
     * Behavior:
     * - Reads the device keys JSON from preferences.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives the device keys JSON or null if not stored.
     */
    fun getDeviceKeysJson(): String? {
        return KoardPrefsHelper.getDeviceKeysJson(application)
    }

    /**
     * Purpose:
     * - Returns the stored server encryption public key.
     *
     * Behavior:
     * - Reads the server encryption public key from preferences.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives the server enc public key or null if not stored.
     */
    fun getServerEncPub(): String? {
        return KoardPrefsHelper.getServerEncPub(application)
    }

    /**
     * Purpose:
     * - Returns the stored server authentication public key.
     *
     * Behavior:
     * - Reads the server authentication public key from preferences.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives the server auth public key or null if not stored.
     */
    fun getServerAuthPub(): String? {
        return KoardPrefsHelper.getServerAuthPub(application)
    }

    /**
     * Purpose:
     * - Checks if developer mode is enabled on the device.
     *
     * Behavior:
     * - Reads Settings.Global key at read time via ContentResolver.
     * - Returns false if the key is missing or cannot be read.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Caller receives true if developer mode is enabled, otherwise false.
     */
    fun isDeveloperModeEnabled(): Boolean {
        return try {
            // A missing key yields the default 0. Only an exact value of 1 counts as enabled.
            Settings.Global.getInt(
                application.contentResolver,
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED,
                0
            ) == 1
        } catch (e: Exception) {
            // Any failure to read the setting is reported as developer mode off.
            false
        }
    }


    /**
     * Purpose:
     * - Re-evaluates readiness-related checks and updates the readiness state.
     *
     * Behavior:
     * - Re-checks whether the kernel app is installed and whether developer mode is enabled.
     * - Returns true when the kernel app is installed and developer mode is off; otherwise returns false.
     *
     * Parameters:
     * - None.
     *
     * Outcome:
     * - Readiness state is updated with the kernel app and developer mode flags.
     * - Returns false if the checks fail.
     */
    @WorkerThread
    suspend fun refreshReadinessChecks(): Boolean = withContext(Dispatchers.IO) {
        // This check runs after withContext has already moved execution to Dispatchers.IO.
        ThreadUtils.checkWorkerThread()

        try {
            val kernelApp = isKernelAppInstalled()
            val devMode = isDeveloperModeEnabled()

            _readinessState.update { currentState ->
                currentState.copy(
                    isKernelAppInstalled = kernelApp,
                    isDeveloperModeEnabled = devMode,
                )
            }

            KoardLog.d("Readiness checks refreshed: kernelApp=$kernelApp, devMode=$devMode")
            // Ready only when the kernel app is installed and developer mode is off. For example,
            // kernelApp=true and devMode=false gives true, while true and true gives false.
            return@withContext kernelApp && !devMode

        } catch (e: Exception) {
            KoardLog.e(e, "Failed to refresh readiness checks")
            // On failure the readiness state is left as it was. Only the return value reports the
            // problem.
            return@withContext false
        }
    }

    /**
     * Purpose:
     * - Checks if the device is eligible for KiC VAC enrollment.
     *
     * Behavior:
     * - Calls the KiC Thin Client SDK to check device eligibility.
     * - Returns a KoardKiCEligibility object with eligibility status and any failure reasons.
     * - Eligibility check only valid on Android 12 (API 31) or higher.
     *
     * Returns:
     * - KoardKiCEligibility with isEligible flag and failureList set.
     *
     * Throws:
     * - KoardException with VACEligibilityError if not running on Android 12+ or if check fails.
     */
    @WorkerThread
    @Suppress("UNCHECKED_CAST")
    suspend fun checkKiCEligibility(): KoardKiCEligibility {
        ThreadUtils.checkWorkerThread()

        // This check sits outside the try, so the version error reaches the caller as is and is
        // not rewrapped with the "Failed to check" prefix. VERSION_CODES.S is API 31.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            throw KoardException(
                error = KoardError(
                    message = "KiC eligibility check requires Android 12 (API 31) or higher. Current version: ${Build.VERSION.SDK_INT}",
                    type = KoardErrorType.VACEligibilityError
                )
            )
        }

        try {
            val thinClient = KiCThinClient.getInstance()

            val result = thinClient.getKiCEligibility(application.applicationContext)

            KoardLog.d("KiC eligibility check result: $result")

            // The cast only checks that the value is a Set; element types are not checked. A
            // missing or null "FailureList" becomes an empty set, and that counts as eligible. A
            // non-Set value throws ClassCastException, which the catch below rewraps as
            // VACEligibilityError.
            val failureList = result["FailureList"] as Set<String>? ?: emptySet()
            // Eligibility depends only on the failure list being empty. No other entry in the
            // result is consulted.
            val isEligible = failureList.isEmpty()

            return KoardKiCEligibility(
                isEligible = isEligible,
                failureList = failureList
            )

        } catch (e: Exception) {
            KoardLog.e(e, "Failed to check KiC eligibility")
            // Only the original exception's message text is carried into the new error.
            throw KoardException(
                error = KoardError(
                    message = "Failed to check KiC eligibility: ${e.message}",
                    type = KoardErrorType.VACEligibilityError
                )
            )
        }
    }

    /**
     * Purpose:
     * - Clears enrollment-related state so the device can be re-enrolled cleanly.
     *
     * Behavior:
     * - Logs a warning if the device is currently marked enrolled.
     * - Clears the stored enrollment state.
     * - Updates readiness state to not-enrolled and idle certificate generation.
     * - **Does NOT** deprovision the device on Visa's backend; only local state is wiped.
     *   Call [unenrollDevice] if backend deprovisioning is also required.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Outcome:
     * - Enrollment state is cleared and readiness indicates a fresh enrollment is required.
     */
    fun clearEnrollmentState() {
        // This is a warning only. Local state is cleared whether or not the device is marked
        // enrolled.
        if (KoardPrefsHelper.getIsDeviceVacEnrolled(application)) {
            KoardLog.w(
                "clearEnrollmentState() called while device is marked enrolled. " +
                    "Local state will be wiped but the VAC device will NOT be deprovisioned " +
                    "on Visa's backend. Call unenrollDevice() if you also need backend deprovision."
            )
        }
        KoardPrefsHelper.clearEnrollmentState(application)

        // Unlike refreshDeviceCertificates, this leaves certificateState at Idle and does not
        // touch hasActiveLocation.
        _readinessState.update { currentState ->
            currentState.copy(
                certificateState = CertificateState.Idle,
                enrollmentState = EnrollmentState.NotEnrolled,
                thinClientState = ThinClientState.NotStarted
            )
        }
    }

    /**
     * Purpose:
     * - Unenrolls the device from Visa's backend, then clears all local enrollment state.
     *
     * Behavior:
     * - If no VAC device ID is stored, only the local enrollment state is cleared.
     * - Otherwise calls the KiC Thin Client SDK to unenroll the device on Visa's backend using the
     *   stored VAC device ID. This step is best-effort: if the call fails or returns a non-success
     *   status, the problem is logged and local state is still cleared.
     * - After the backend call (success or failure), clears the local enrollment state and resets
     *   the readiness state.
     *
     * Parameters:
     * - None (uses internal application context).
     *
     * Returns:
     * - A human-readable status message describing what happened.
     *
     * Exceptions:
     * - Backend failures are not thrown; local cleanup always completes.
     */
    @WorkerThread
    suspend fun unenrollDevice(): String {
        // The thread check runs on the caller's thread before switching to Dispatchers.IO. In
        // refreshReadinessChecks it runs after the switch.
        ThreadUtils.checkWorkerThread()

        return withContext(Dispatchers.IO) {
            val vacDeviceId = KoardPrefsHelper.getVacDeviceId(application)

            // A blank ID is treated the same as a missing one. The backend call is skipped and
            // only local state is cleared.
            if (vacDeviceId.isNullOrBlank()) {
                KoardLog.d("No vacDeviceId found — flushing local enrollment state only.")
                KoardPrefsHelper.clearEnrollmentState(application)
                // This is the same readiness reset used after a backend unenroll, so both paths
                // leave observers in one identical state.
                _readinessState.update { currentState ->
                    currentState.copy(
                        certificateState = CertificateState.Idle,
                        enrollmentState = EnrollmentState.NotEnrolled,
                        thinClientState = ThinClientState.NotStarted
                    )
                }
                return@withContext "Local enrollment state cleared (device was not fully enrolled)."
            }

            // --- Backend deprovision (best-effort) ---
            var backendMessage: String? = null
            // Every backend outcome (success, non-success status or exception) falls through to
            // the local cleanup below. No backend failure is thrown to the caller.
            try {
                KoardLog.d("Attempting to unenroll device from KiC Thin Client. vacDeviceId=%s", vacDeviceId)
                val thinClient = KiCThinClient.getInstance()
                val response = thinClient.unenrollDevice(application, vacDeviceId)

                KoardLog.i("Unenroll response: statusCode=%s", response.statusCode)

                // A null statusCode never equals the success code, so it is treated as a failure.
                // fromCode is then given -1 in its place.
                if (response.statusCode != UnenrollDeviceStatus.Success.code) {
                    val statusDesc = UnenrollDeviceStatus.fromCode(response.statusCode ?: -1)
                    backendMessage = "Visa backend unenroll returned status ${statusDesc}"
                    KoardLog.w(backendMessage)
                }
            } catch (e: Exception) {
                // The message falls back to "Unknown error" when the exception has none, so the
                // returned text always states a reason.
                backendMessage = "Visa backend unenroll failed: ${e.message ?: "Unknown error"}"
                KoardLog.w(e, backendMessage)
                // Best-effort: proceed with local cleanup regardless
            }

            // --- Local cleanup ---
            KoardPrefsHelper.clearEnrollmentState(application)
            KoardLog.d("Local enrollment state cleared.")

            _readinessState.update { currentState ->
                currentState.copy(
                    certificateState = CertificateState.Idle,
                    enrollmentState = EnrollmentState.NotEnrolled,
                    thinClientState = ThinClientState.NotStarted
                )
            }

            // backendMessage is set only by a non-success status or an exception. A null value
            // means the backend call reported success.
            val result = if (backendMessage != null) {
                "Device unenrolled locally. $backendMessage"
            } else {
                "Device unenrolled successfully."
            }

            return@withContext result
        }
    }
}
