package com.norvilia.merchant.sdk

import android.app.Activity
import com.norvilia.merchant.sdk.domain.KoardReaderStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionActionStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionFinalStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionResponse
import com.norvilia.merchant.sdk.internal.utils.KoardLog
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import com.pelvinex.kic.sdk.connector.data.Transaction
import com.pelvinex.kic.sdk.connector.service.KiCThinClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.transformWhile

class KoardMerchantSdk {

    companion object {
        @Volatile
        private var instance: KoardMerchantSdk? = null
    }

    private var transactionTerminated: Boolean = false

    private var currentTransactionCancelRequested: Boolean = false

    private var currentTransaction: Transaction? = null

    private suspend fun startKicTapFlow(
        activity: Activity,
        transaction: Transaction,
        flowName: String,
        requireBackendTransactionOnApproval: Boolean = true,
        onComplete: suspend (
            rawResponse: TransactionResponseMessage,
            mappedResponse: KoardTransactionResponse
        ) -> KoardTransactionResponse = { _, response -> response }
    ): Flow<KoardTransactionResponse> {
        // This is created once per call and shared by every collection of the returned flow, so a
        // second collection treats its terminal response as already handled.
        var terminalHandled = false

        return KiCThinClient.instance.startTransaction(activity, transaction)
            // Emits mapped responses until the first terminal one, which is validated and passed to onComplete.
            .transformWhile { rawResponse ->
                val mappedResponse = mapTransactionResponse(rawResponse)
                val isTerminal = mappedResponse.actionStatus == KoardTransactionActionStatus.OnComplete ||
                    mappedResponse.actionStatus == KoardTransactionActionStatus.OnFailure
                // Only the first terminal response goes through validation and onComplete;
                // returning false right after it stops collecting, so later reader messages are
                // never mapped or emitted.
                if (isTerminal && !terminalHandled) {
                    terminalHandled = true
                    emit(
                        onComplete(
                            rawResponse,
                            validateTerminalTapResponse(
                                flowName = flowName,
                                response = mappedResponse,
                                requireBackendTransactionOnApproval = requireBackendTransactionOnApproval
                            )
                        )
                    )
                    false
                } else {
                    emit(mappedResponse)
                    !isTerminal
                }
            }
            .onCompletion { cause ->
                if (cause != null && currentTransaction != null) {
                    KoardLog.w(
                        cause,
                        "%s tap flow ended abnormally; clearing transaction guard so next flow can start",
                        flowName
                    )
                    currentTransaction = null
                    transactionTerminated = true
                    currentTransactionCancelRequested = false
                    clearTapTimeoutTimer()
                }
            }
    }

    private fun validateTerminalTapResponse(
        flowName: String,
        response: KoardTransactionResponse,
        requireBackendTransactionOnApproval: Boolean
    ): KoardTransactionResponse {
        // A reader approval with no backend transaction becomes a failure unless the caller opts
        // out.
        val isTerminalApproveWithoutBackendData = if (!requireBackendTransactionOnApproval) {
            false
        } else {
            response.actionStatus == KoardTransactionActionStatus.OnComplete &&
                response.finalStatus is KoardTransactionFinalStatus.Approve &&
                response.transaction == null
        }

        if (!isTerminalApproveWithoutBackendData) {
            return response
        }

        val message = buildString {
            append("$flowName was approved by the reader, but no backend transaction data was returned.")
            // Blank reader texts are skipped so the message has no trailing spaces.
            response.displayMessage?.takeIf { it.isNotBlank() }?.let { append(" $it") }
            response.statusCodeDescription?.takeIf { it.isNotBlank() }?.let { append(" $it") }
        }

        KoardLog.e(
            "%s terminal approval did not include backend transaction data. statusCode=%s finalStatus=%s displayMessage=%s",
            flowName,
            response.statusCode,
            response.finalStatus,
            response.displayMessage
        )

        // copy keeps statusCode and the other fields, so callers still see the reader's codes on
        // the forced failure.
        return response.copy(
            actionStatus = KoardTransactionActionStatus.OnFailure,
            finalStatus = KoardTransactionFinalStatus.Failure,
            displayMessage = message
        )
    }

    private fun detectPinReaderStatus(
        rawResponse: TransactionResponseMessage,
        mappedResponse: KoardTransactionResponse
    ): KoardReaderStatus? {
        // Null parts are dropped and null display texts become empty, so matching runs over
        // whatever text is present, in lowercase.
        val searchableText = listOfNotNull(
            rawResponse.cvm?.toString(),
            rawResponse.extras?.toString(),
            rawResponse.displayMessagesList?.joinToString(" ") { displayMessage ->
                displayMessage.text ?: ""
            },
            mappedResponse.displayMessage,
            mappedResponse.statusCodeDescription
        )
            .joinToString(" ")
            .lowercase()

        // Spaces are removed so wording split by spacing still matches. For example, "not
        // provided" with two spaces is found as "notprovided".
        val compactSearchableText = searchableText.replace(" ", "")

        // Order matters because the last branch catches any "pin" or "cvm". For example,
        // "incorrect pin" must match first, or it would be reported as pinEntryRequested.
        return when {
            "incorrect" in searchableText &&
                ("pin" in searchableText || "pin" in compactSearchableText) ->
                KoardReaderStatus.pinIncorrect

            "bypass" in searchableText ->
                KoardReaderStatus.pinBypassed

            ("not provided" in searchableText || "notprovided" in compactSearchableText) &&
                "pin" in searchableText ->
                KoardReaderStatus.pinNotProvided

            "strong" in searchableText && "cvm" in searchableText ->
                KoardReaderStatus.strongCvm

            "pin ok" in searchableText ||
                "pin captured" in searchableText ||
                "pin entry completed" in searchableText ||
                "pinok" in compactSearchableText ->
                KoardReaderStatus.pinEntryCompleted

            "pin" in searchableText ||
                "online_pin" in searchableText ||
                "onlinepin" in compactSearchableText ||
                "cvm" in searchableText ||
                "cved" in searchableText ||
                "cardholder verification" in searchableText ->
                KoardReaderStatus.pinEntryRequested

            else -> null
        }
    }
}
