package com.norvilia.merchant.sdk

import com.norvilia.merchant.sdk.domain.KoardButtonProperties
import com.norvilia.merchant.sdk.domain.KoardError
import com.norvilia.merchant.sdk.domain.KoardErrorType
import com.norvilia.merchant.sdk.domain.KoardReaderStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionActionStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionFinalStatus
import com.norvilia.merchant.sdk.domain.exception.KoardException
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.pelvinex.kic.sdk.common.ipc.ButtonProperties
import com.pelvinex.kic.sdk.common.status.TransactionActionStatus
import com.pelvinex.kic.sdk.common.status.TransactionFinalStatus
import java.security.MessageDigest
import kotlin.text.Charsets

class KoardMerchantSdk {

    private fun mapReaderStatus(
        statusCode: Int?,
        actionStatus: KoardTransactionActionStatus?,
        statusCodeDescription: String?,
        displayMessagesList: List<*>?,
        displayMessage: String?
    ): KoardReaderStatus {
        // Check if messages list contains messageId=14
        val hasMessageId14 = displayMessagesList?.any {
            // This matches either spelling as a case-insensitive substring of each element's
            // string form. Null elements never match, and a null list gives false.
            it?.toString()?.contains("messageId=14", ignoreCase = true) == true ||
            it?.toString()?.contains("messageId=0x14", ignoreCase = true) == true
        } ?: false

        // Order matters here: OnComplete wins even when the status code is 2000. A null
        // displayMessage returns processing before any KiC id or status code is read, so codes
        // such as 106, 120 and 107 are mapped only when a display message is present.
        return when {

            // If action status is complete, return complete
            actionStatus == KoardTransactionActionStatus.OnComplete -> KoardReaderStatus.complete

            // Status code 2000 → developer mode enabled
            statusCode == 2000 -> KoardReaderStatus.developerModeEnabled

            // If display message is null, return processing status (no status to report)
            displayMessage == null -> KoardReaderStatus.processing

            // ========== Check KiC display message ID first ==========
            else -> {
                val kicId = extractKicMessageId(displayMessagesList)
                // KiC ids are checked before status codes, so a recognised id overrides whatever
                // statusCode says. Ids are compared as exact, case-sensitive strings, so "1c"
                // would not match "1C".
                when {
                    kicId == "20" -> KoardReaderStatus.seePhone
                    kicId == "10" -> KoardReaderStatus.removeCard
                    kicId == "1C" || kicId == "48" -> KoardReaderStatus.tryAnotherCard
                    kicId == "19" -> KoardReaderStatus.presentOneCardOnly
                    kicId == "1A" -> KoardReaderStatus.signatureRequested
                    kicId == "05" -> KoardReaderStatus.cancelOrEnter
                    kicId == "40" -> KoardReaderStatus.practiceMode
                    kicId == "1B" -> KoardReaderStatus.authorizing
                    kicId == "0A" -> KoardReaderStatus.pinIncorrect
                    kicId == "49" -> KoardReaderStatus.strongCvm
                    kicId == "4A" -> KoardReaderStatus.pinBypassed
                    kicId == "4C" -> KoardReaderStatus.pinNotProvided

                    // ========== Status codes ==========
                    // Status code 112 with messageId=14 → Preparing
                    statusCode == 112 && hasMessageId14 -> KoardReaderStatus.preparing

                    // Status code 112 with OnProgress → Preparing
                    statusCode == 112 && actionStatus == KoardTransactionActionStatus.OnProgress &&
                        statusCodeDescription?.contains("PosStateMsg", ignoreCase = true) == true
                        -> KoardReaderStatus.preparing

                    // Status code 109 with OnProgress → Ready for tap
                    statusCode == 109 && actionStatus == KoardTransactionActionStatus.OnProgress &&
                        statusCodeDescription?.contains("PosStateStart", ignoreCase = true) == true
                        -> KoardReaderStatus.readyForTap

                    // Status code 106 → Card detected
                    statusCode == 106 -> KoardReaderStatus.cardDetected

                    // Status code 120 → Complete Transaction status
                    statusCode == 120 -> KoardReaderStatus.complete

                    // Status code 107 → Ready for card
                    statusCode == 107 -> KoardReaderStatus.readyForTap

                    // Default unknown
                    else -> KoardReaderStatus.unknown
                }
            }
        }
    }

    /**
     * Maps a Koard SDK status code to a human-readable description.
     *
     * @param code The Koard SDK status code
     * @return Human-readable description of the status
     */
    private fun mapStatusCodeToDescription(code: Int): String {
        // Codes missing from the table never throw. For example, 999 becomes "Unknown status code:
        // 999".
        return ALL_STATUS_CODES[code] ?: "Unknown status code: $code"
    }


    /**
     * Converts alphabetic ISO 4217 currency codes to numeric codes.
     * The KoardTransactionDetails passes currencies like "USD",
     * but Visa expects ISO 4217 numeric (e.g. "840").
     *
     * Only the currencies listed here are accepted; anything else throws immediately.
     */

    private fun isoNumericCurrencyCode(currency: String): String = when (currency.uppercase()) {
        "USD" -> "840" // US Dollar
        "CAD" -> "124" // Canadian Dollar
        "EUR" -> "978" // Euro
        "GBP" -> "826" // Pound Sterling
        "JPY" -> "392" // Yen
        "AUD" -> "036" // Australian Dollar
        else -> throw KoardException(
            error = KoardError(
                message = "Unsupported currency: $currency",
                errorType = KoardErrorType.KoardServiceErrorType.InvalidRequest
            )
        )
    }

    /**
     * Translates a Visa [TransactionActionStatus] string to the SDK's own
     * [KoardTransactionActionStatus].
     * Returns null when the value is null or unrecognised.
     */
    private fun mapActionStatus(value: String?): KoardTransactionActionStatus? {
        if (value == null) return null
        // runCatching turns a parse exception into null. That null falls to the else branch below,
        // so both unparseable and unmapped strings end up returning null.
        val kicValue = runCatching { TransactionActionStatus.fromStringToStatus(value) }.getOrNull()
        return when (kicValue) {
            is TransactionActionStatus.OnProgress -> KoardTransactionActionStatus.OnProgress
            is TransactionActionStatus.OnFailure -> KoardTransactionActionStatus.OnFailure
            is TransactionActionStatus.OnComplete -> KoardTransactionActionStatus.OnComplete
            else -> {
                // This logs both the raw input and what KiC produced. The KiC value is null when
                // parsing threw.
                KoardLog.w("Unknown action status string: '%s', KiC mapped to: %s", value, kicValue)
                null
            }
        }
    }

    /**
     * Translates a Visa [TransactionFinalStatus] string to the SDK's own
     * [KoardTransactionFinalStatus].
     * Unrecognised strings are returned as [KoardTransactionFinalStatus.Unknown]
     * rather than being silently dropped.
     */
    private fun mapFinalStatus(value: String?): KoardTransactionFinalStatus? {
        // A null input returns null. A non-null input always yields a status, never null.
        if (value == null) return null
        // Any exception from fromStatus is swallowed, and unmatched results keep the raw string in
        // Unknown(value) so the caller can still see it.
        return when (runCatching { TransactionFinalStatus.fromStatus(value) }.getOrNull()) {
            is TransactionFinalStatus.Approve -> KoardTransactionFinalStatus.Approve
            is TransactionFinalStatus.Abort -> KoardTransactionFinalStatus.Abort
            is TransactionFinalStatus.Decline -> KoardTransactionFinalStatus.Decline
            is TransactionFinalStatus.Failure -> KoardTransactionFinalStatus.Failure
            is TransactionFinalStatus.AltService -> KoardTransactionFinalStatus.AltService
            else -> KoardTransactionFinalStatus.Unknown(value)
        }
    }

    /**
     * Converts KoardButtonProperties to Visa ButtonProperties.
     */
    private fun KoardButtonProperties.toVisaButtonProperties(): ButtonProperties {
        // Arguments are positional, so this order must match ButtonProperties' constructor: name,
        // x, y, width, height. Swapping two Dp values would still compile.
        return ButtonProperties(
            name,
            xPositionDp,
            yPositionDp,
            widthDp,
            heightDp
        )
    }

    /**
     * SHA-256 fingerprint of an API key, as a lowercase hex string.
     */
    private fun computeApiKeyFingerprint(apiKey: String): String =
        MessageDigest
            .getInstance("SHA-256")
            .digest(apiKey.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { "%02x".format(it) }

}
