/*
 * Checks how KicErrorMapper turns a KiCSdkException into a short message and an error type. A
 * numeric code in the exception message, read after trimming, picks both. An unlisted code gives a
 * GeneralError naming that code, and a message with no number, or no message at all, gives a plain
 * GeneralError.
 */
package com.norvilia.merchant.sdk.internal.utils

import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.pelvinex.kic.sdk.connector.data.KiCSdkException
import org.junit.Assert.assertEquals
import org.junit.Test

class KicErrorMapperTest {

    /**
     * Wraps the text in an exception and reduces the mapped error to the message and type pair the
     * tests compare.
     */
    private fun mapped(errorMessage: String?) =
        KicErrorMapper.map(KiCSdkException(errorMessage)).error.let { it.shortMessage to it.errorType }

    @Test
    fun numericCodesMapToTheirMessageAndType() {
        // Codes from several error groups are mixed here; the expected type shows which group each
        // code falls in.
        val cases = mapOf(
            "2000" to ("Developer options must be disabled to use tap-to-pay." to
                KoardErrorType.DeviceIntegrityError.DeveloperModeEnabled),
            // Trimmed before parsing.
            " 1001 " to ("Device is rooted; tap-to-pay is disabled." to KoardErrorType.DeviceIntegrityError.RootDetected),
            "1002" to ("Device integrity check failed." to KoardErrorType.DeviceIntegrityError.TamperDetected),
            "85" to ("NFC hardware is missing or disabled." to KoardErrorType.KicEligibilityError.NfcNotAvailable),
            "80" to ("This OS build is not supported for tap-to-pay." to KoardErrorType.KicEligibilityError.UnsupportedOs),
            // 81 and 20 share a type name under different groups.
            "81" to ("Device lacks a hardware-backed keystore." to KoardErrorType.KicEligibilityError.HardwareKeystoreNotPresent),
            "20" to ("Hardware keystore became unavailable while preparing keys." to
                KoardErrorType.KicPrepareError.HardwareKeystoreNotPresent),
            "12" to ("Tap-to-pay was used before device enrolment completed." to KoardErrorType.KicPrepareError.SdkEnrollNotDone),
            "89" to ("Key rotation completed." to KoardErrorType.KicPrepareError.KeyRotationSuccess),
            "96" to ("Required tap-to-pay backend component is not installed." to
                KoardErrorType.KicConnectorError.KernelAppNotInstalled),
            "1" to ("Device is already enrolled for tap-to-pay." to KoardErrorType.KicInitializeError.AlreadyEnrolled),
            // The generic code's detail is the number itself, so no keyword matches.
            "-1" to ("Device integrity check failed." to KoardErrorType.DeviceIntegrityError.GenericIntegrityFailure),
            "5" to ("Tap-to-pay backend error (code 5)." to KoardErrorType.GeneralError),
        )
        // The input string labels any failure.
        cases.forEach { (errorMessage, expected) -> assertEquals(errorMessage, expected, mapped(errorMessage)) }
    }

    @Test
    fun aMessageWithoutANumericCodeIsAGeneralBackendError() {
        val expected = "Tap-to-pay backend error." to KoardErrorType.GeneralError
        // The word Root does not lead to RootDetected: without a numeric code, nothing beyond
        // GeneralError is chosen.
        assertEquals(expected, mapped("Root detected on device"))
        assertEquals(expected, mapped(null))
    }
}
