/*
 * Converts a KiC SDK exception into a KoardException that holds a fixed user-facing message and a
 * KoardErrorType. map gets a numeric code from extractErrorCode and takes the detail text from
 * errorMessage or message. It passes both to mapCode, which picks the message and type.
 * extractErrorCode tries the numeric text of errorMessage first, then public getter methods, then
 * public fields, and it swallows reflection failures. The object keeps no state, so each call
 * stands alone.
 */
package com.norvilia.merchant.sdk.internal.utils

import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.pelvinex.kic.sdk.connector.data.KiCSdkException

/**
 * Resolves a VISA KiC `KiCSdkException` into a [KoardException] carrying a plain-English message
 * and a specific [KoardErrorType].
 *
 * The numeric error code is taken from [KiCSdkException.getErrorMessage] when it holds only a
 * number, otherwise from a reflectively found code accessor or field.
 */
object KicErrorMapper {

    /**
     * Every input yields a KoardException. When no code can be found, the result is a GeneralError
     * with no code suffix.
     */
    fun map(exception: KiCSdkException): KoardException {
        val code = extractErrorCode(exception)

        // When errorMessage is purely numeric, this detail is just those digits. For example,
        // errorMessage "-1" gives code -1 and detail "-1". That detail has none of the keywords,
        // so the -1 branch falls through to GenericIntegrityFailure.
        val rawDetail = exception.errorMessage ?: exception.message

        // Only the code is logged here, not the raw detail text.
        KoardLog.d("KicErrorMapper: code=%s", code)

        // The Pair from mapCode is destructured in order: the message first, then the error type.
        val (message, type) = mapCode(code, rawDetail)

        return KoardException(
            error = KoardError(shortMessage = message, errorType = type)
        )
    }

    /**
     * Lookup by numeric KiC error code. Code -1 is classified by the raw detail text; any other
     * unknown or missing code becomes a general backend error.
     */
    private fun mapCode(code: Int?, rawDetail: String?): Pair<String, KoardErrorType> = when (code) {
        // Integrity / environment detections
        2003 -> "Runtime instrumentation detected; tap-to-pay is disabled." to
            KoardErrorType.DeviceIntegrityError.HookDetected
        2001 -> "USB debugging must be disabled to use tap-to-pay." to
            KoardErrorType.DeviceIntegrityError.DebugModeEnabled
        2000 -> "Developer options must be disabled to use tap-to-pay." to
            KoardErrorType.DeviceIntegrityError.DeveloperModeEnabled
        1002 -> "Device integrity check failed." to
            KoardErrorType.DeviceIntegrityError.TamperDetected
        1001 -> "Device is rooted; tap-to-pay is disabled." to
            KoardErrorType.DeviceIntegrityError.RootDetected
        1000 -> "Tap-to-pay is not available on emulators." to
            KoardErrorType.DeviceIntegrityError.EmulatorDetected

        // Eligibility / environment
        86 -> "Google Play services are missing or out of date." to
            KoardErrorType.KicEligibilityError.GooglePlayServicesNotAvailableOrOldVersion
        85 -> "NFC hardware is missing or disabled." to
            KoardErrorType.KicEligibilityError.NfcNotAvailable
        84 -> "Required DES cryptography is unavailable on this device." to
            KoardErrorType.KicEligibilityError.DESEncryptionNotAvailable
        83 -> "Required AES hardware acceleration is unavailable on this device." to
            KoardErrorType.KicEligibilityError.AESEncryptionNotAvailable
        82 -> "Required elliptic-curve cryptography is unavailable on this device." to
            KoardErrorType.KicEligibilityError.ECEncryptionNotAvailable
        81 -> "Device lacks a hardware-backed keystore." to
            KoardErrorType.KicEligibilityError.HardwareKeystoreNotPresent
        80 -> "This OS build is not supported for tap-to-pay." to
            KoardErrorType.KicEligibilityError.UnsupportedOs

        // Environmental / general failures
        62 -> "Tap-to-pay backend requires an update." to
            KoardErrorType.KicGeneralError.TapToPayReadyAppUpdateRequired
        21 -> "This Android version is not supported for tap-to-pay." to
            KoardErrorType.KicGeneralError.UnsupportedAndroidVersion
        10 -> "Network is unavailable or the request timed out." to
            KoardErrorType.KicGeneralError.NoNetworkOrTimedOut

        // SDK-completion / state
        12 -> "Tap-to-pay was used before device enrolment completed." to
            KoardErrorType.KicPrepareError.SdkEnrollNotDone
        11 -> "Tap-to-pay was used before initialization completed." to
            KoardErrorType.KicPrepareError.SdkInitNotDone
        // Code 20 maps to the KicPrepareError variant of HardwareKeystoreNotPresent. Code 81 maps
        // to the KicEligibilityError variant with the same name, so callers matching on type must
        // tell the two groups apart.
        20 -> "Hardware keystore became unavailable while preparing keys." to
            KoardErrorType.KicPrepareError.HardwareKeystoreNotPresent
        18 -> "Tap-to-pay authentication service reported an error." to
            KoardErrorType.KicPrepareError.AsiError
        17 -> "Could not load tap-to-pay configuration." to
            KoardErrorType.KicPrepareError.ErrorLoadingConfig

        // Prepare / KeyPrep / auth-status / keyrotation sub-errors
        7 -> "Tap-to-pay authentication failed." to
            KoardErrorType.KicPrepareError.AuthenticationFailed
        37 -> "Tap-to-pay authentication status was empty." to
            KoardErrorType.KicPrepareError.EmptyAuthStatus
        36 -> "Tap-to-pay authentication was rejected by the Koard backend." to
            KoardErrorType.KicPrepareError.FailedAuthStatus
        24 -> "Device attestation failed." to
            KoardErrorType.KicPrepareError.AttestationFailed
        25 -> "Authentication exchange with the Koard tap-to-pay backend failed." to
            KoardErrorType.KicPrepareError.DoLoginFailed
        26 -> "Authentication response missing assertion." to
            KoardErrorType.KicPrepareError.NullLoginAssertion
        27 -> "Authentication response missing cryptographic payload." to
            KoardErrorType.KicPrepareError.NullLoginCrypto
        28 -> "Authentication response was empty." to
            KoardErrorType.KicPrepareError.NullLoginResponse
        29 -> "Authentication response body was empty." to
            KoardErrorType.KicPrepareError.NullLoginResponseBody
        30 -> "Authentication response missing status." to
            KoardErrorType.KicPrepareError.NullLoginResponseAuthStatus
        31 -> "Could not derive secure channel keys." to
            KoardErrorType.KicPrepareError.NullSharedSecret
        32 -> "Session keys missing." to
            KoardErrorType.KicPrepareError.NullSessionKeys
        33 -> "Tap-to-pay response signature mismatch." to
            KoardErrorType.KicPrepareError.FailedResponseVerification
        34 -> "Tap-to-pay response integrity check failed." to
            KoardErrorType.KicPrepareError.FailedMacTagVerification
        49 -> "Could not fetch key-rotation seeds." to
            KoardErrorType.KicPrepareError.GetSeedListFailure
        // Codes 87 to 91 describe key-rotation outcomes. Even 88 and 89, whose messages report
        // that rotation was satisfied or completed, come back wrapped in a KoardException.
        87 -> "Key rotation requested by the backend." to
            KoardErrorType.KicPrepareError.KeyRotationNeeded
        51 -> "Could not derive transaction keys." to
            KoardErrorType.KicPrepareError.TransactionKeyDerivationFailed
        50 -> "TLS pinning check failed." to
            KoardErrorType.KicPrepareError.CertificatePinningError
        88 -> "Key rotation already satisfied." to
            KoardErrorType.KicPrepareError.KeyRotationNotNeeded
        89 -> "Key rotation completed." to
            KoardErrorType.KicPrepareError.KeyRotationSuccess
        90 -> "Key rotation failed." to
            KoardErrorType.KicPrepareError.KeyRotationFailure
        91 -> "Key rotation response was empty." to
            KoardErrorType.KicPrepareError.KeyRotationNullResponse

        // Connector / serialisation / IPC
        96 -> "Required tap-to-pay backend component is not installed." to
            KoardErrorType.KicConnectorError.KernelAppNotInstalled
        97 -> "Device protection (Play Protect / Verify Apps) is disabled. Enable it and retry." to
            KoardErrorType.KicConnectorError.PlayProtectOrVerifyAppDisabled
        98 -> "Tap-to-pay is currently in use by another merchant app on this device. Close that app and retry." to
            KoardErrorType.KicConnectorError.KernelAppBusyWithAnotherMerchant
        92 -> "Could not start the Koard tap-to-pay backend service." to
            KoardErrorType.KicConnectorError.BindingError
        93 -> "Communication with the Koard tap-to-pay backend failed." to
            KoardErrorType.KicConnectorError.ConnectorSendError
        94 -> "Tap-to-pay backend returned an unreadable response." to
            KoardErrorType.KicConnectorError.KernelParseError
        95 -> "Tap-to-pay request could not be encoded." to
            KoardErrorType.KicConnectorError.ConnectorParseError

        // Initialize precondition failures
        52 -> "Enrolment nonce missing." to
            KoardErrorType.KicInitializeError.XRandomValueEmpty
        // The when branches test distinct constants, so their textual order does not change which
        // branch is chosen.
        4 -> "Merchant device identifier missing." to
            KoardErrorType.KicInitializeError.VacDeviceIdEmpty
        3 -> "Device authentication key identifier missing." to
            KoardErrorType.KicInitializeError.DeviceAuthPubKidEmpty
        1 -> "Device is already enrolled for tap-to-pay." to
            KoardErrorType.KicInitializeError.AlreadyEnrolled

        // Generic failure code: classify by the raw detail text
        -1 -> when {
            // The eligibility test runs first. A detail such as "eligibility enrol check"
            // therefore classifies as EligibilityCheckFailed, not as an initialisation failure. A
            // null detail makes every test here false and lands in the else branch.
            rawDetail?.contains("eligibility", ignoreCase = true) == true ->
                "Device eligibility evaluation failed." to
                    KoardErrorType.KicEligibilityError.EligibilityCheckFailed
            // The checks are case-insensitive substring tests. "Enrollment failed" matches through
            // "enrol", and "Initialize error" matches through "initialize".
            rawDetail?.contains("initialise", ignoreCase = true) == true ||
                rawDetail?.contains("initialize", ignoreCase = true) == true ||
                rawDetail?.contains("enrol", ignoreCase = true) == true ->
                "Tap-to-pay enrolment failed." to
                    KoardErrorType.KicInitializeError.Failed
            else ->
                "Device integrity check failed." to
                    KoardErrorType.DeviceIntegrityError.GenericIntegrityFailure
        }
        else -> {
            // A null code gives "Tap-to-pay backend error." with no suffix. Code 5 gives
            // "Tap-to-pay backend error (code 5).".
            val suffix = if (code != null) " (code $code)" else ""
            "Tap-to-pay backend error$suffix." to KoardErrorType.GeneralError
        }
    }

    /**
     * Extract a numeric KiC error code from the exception. Prefer the
     * [KiCSdkException.getErrorMessage] string when it holds only a number, then fall back to
     * reflective accessors, then field names. Returns null when no code is exposed at all.
     */
    private fun extractErrorCode(exception: KiCSdkException): Int? {
        // trim lets padded text such as " 1001 " parse as 1001, and "-1" parses to -1. Non-numeric
        // text, or a number outside the Int range, gives null, and the search moves on to
        // reflection.
        exception.errorMessage?.trim()?.toIntOrNull()?.let { return it }
        // Accessors are tried in this order, and the first one that returns an Int wins.
        val preferredAccessors = listOf("getErrorCode", "getCode", "getStatusCode")
        for (accessor in preferredAccessors) {
            // runCatching turns a missing method, an access failure or an exception thrown by the
            // getter into null. None of these stop the search.
            val value = runCatching {
                // getMethod finds only public methods, including inherited ones, that take no
                // arguments.
                val method = exception.javaClass.getMethod(accessor)
                method.invoke(exception)
            }.getOrNull()
            // invoke boxes a primitive int as Integer, so it passes this check. A Long, String or
            // null result is skipped.
            if (value is Int) return value
        }

        // Fields are consulted only when no getter produced an Int, again in this fixed order.
        val preferredFields = listOf("errorCode", "code", "statusCode")
        for (field in preferredFields) {
            // As with the getters, a missing or inaccessible field becomes null rather than an
            // exception.
            val value = runCatching {
                // getField sees only public fields, inherited ones included.
                val f = exception.javaClass.getField(field)
                f.get(exception)
            }.getOrNull()
            // The value must already be an Int. A numeric String field is not parsed.
            if (value is Int) return value
        }

        // A null code sends mapCode to its final else branch, which produces a GeneralError.
        return null
    }
}
