/*
 * Checks how the SDK turns a kernel TransactionResponseMessage into the response an app sees.
 * setUp initializes the SDK before each test and takes its instance, and every test then calls
 * only mapTransactionResponse. No request is sent, so the environment URLs may point nowhere. The
 * tests cover three things: the reader status chosen from display message ids and the status code,
 * how the action and final status strings are read, and how a transaction record is pulled out of
 * the receipt text.
 */
package com.norvilia.merchant.sdk

import com.norvilia.merchant.sdk.domain.KoardEnvironment
import com.norvilia.merchant.sdk.domain.KoardReaderStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionActionStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionFinalStatus
import com.norvilia.merchant.sdk.domain.KoardTransactionResponse
import com.pelvinex.kic.sdk.common.ipc.DisplayMessage
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TransactionResponseMappingTest {

    /**
     * Filled by setUp before each test, and every test reaches the mapper through it.
     */
    private lateinit var sdk: KoardMerchantSdk

    @Before
    fun setUp() {
        // No request is made for mapping, so the URLs point nowhere.
        val nowhere = "http://127.0.0.1:1/"
        // runBlocking on the IO dispatcher makes the test thread wait for initialization.
        // getInstance runs only after initialize has returned, inside the same block.
        sdk = runBlocking(Dispatchers.IO) {
            KoardMerchantSdk.initialize(RuntimeEnvironment.getApplication(), "test-key", KoardEnvironment.Custom(nowhere, nowhere, nowhere))
            KoardMerchantSdk.getInstance()
        }
    }

    /**
     * Builds a message with one display entry per id, each carrying the placeholder text "text",
     * and maps it. The action defaults to "OnProgress". None of the expected display messages
     * below contain "text", so for these ids the shown wording does not come from the message's
     * own text.
     */
    private fun progress(statusCode: Int?, vararg messageIds: Int, action: String? = "OnProgress") = sdk.mapTransactionResponse(
        TransactionResponseMessage(action = action, statusCode = statusCode, displayMessagesList = messageIds.map { DisplayMessage(it, "text") })
    )

    @Test
    fun readerStatusComesFromTheDisplayMessageIdThenTheStatusCode() {
        // Pairs each mapped response with the three fields expected of it, so the whole table is
        // built before any assertion runs.
        data class Case(val mapped: KoardTransactionResponse, val status: KoardReaderStatus, val message: String?, val description: String?)
        // Display messages show the id as two uppercase hex digits, so 0x0A becomes "0A" and 0x1C
        // becomes "1C". The description follows the status code alone: 109 gives "PosState:
        // PosStateStart" under both OnProgress and OnFailure, and a null code gives a null
        // description.
        val cases = listOf(
            Case(progress(109, 0x15), KoardReaderStatus.readyForTap, "Present card (messageId=15)", "PosState: PosStateStart"),
            Case(progress(106, 0x17), KoardReaderStatus.cardDetected, "Card read OK (messageId=17)", "OnProgress: CardDetected"),
            Case(progress(107, 0x16), KoardReaderStatus.readyForTap, "Processing (messageId=16)", "OnProgress: ReadyForCard"),
            Case(progress(112, 0x14), KoardReaderStatus.preparing, "Welcome (messageId=14)", "PosState: PosStateMsg"),
            // A recognised id wins over the status code; the last listed message is not the one decoded.
            Case(progress(106, 0x1C, 0x17), KoardReaderStatus.tryAnotherCard, "Try another card (messageId=1C)", "OnProgress: CardDetected"),
            Case(progress(109, 0x0A), KoardReaderStatus.pinIncorrect, "Incorrect PIN (messageId=0A)", "PosState: PosStateStart"),
            Case(progress(null, 0x4A), KoardReaderStatus.pinBypassed, "PIN Bypassed (messageId=4A)", null),
            // 109 counts as ready only while in progress.
            Case(progress(109, 0x15, action = "OnFailure"), KoardReaderStatus.unknown, "Present card (messageId=15)", "PosState: PosStateStart"),
            // An id missing from the table is still reported raw.
            Case(progress(999, 0x2A), KoardReaderStatus.unknown, "KiC messageId=2A", "Unknown status code: 999"),
            // Without any display message nothing is read from the status code.
            Case(progress(106), KoardReaderStatus.processing, null, "OnProgress: CardDetected"),
            Case(progress(2000, 0x1C), KoardReaderStatus.developerModeEnabled, "Try another card (messageId=1C)", "Security: DeveloperModeEnabled"),
        )
        // The index in each failure message points at the failing row of the table.
        cases.forEachIndexed { index, case ->
            assertEquals("case $index", case.status, case.mapped.readerStatus)
            assertEquals("case $index", case.message, case.mapped.displayMessage)
            assertEquals("case $index", case.description, case.mapped.statusCodeDescription)
        }
    }

    @Test
    fun actionAndFinalStatusAreMappedAndStatus120WithoutActionCompletes() {
        // No action is given, so OnComplete comes only from status code 120. The kernel
        // transactionId is copied through unchanged.
        val completed = sdk.mapTransactionResponse(TransactionResponseMessage(statusCode = 120, finalStatus = "Approve", transactionId = "k1"))
        assertEquals(KoardTransactionActionStatus.OnComplete, completed.actionStatus)
        assertEquals(KoardReaderStatus.complete, completed.readerStatus)
        assertEquals(KoardTransactionFinalStatus.Approve, completed.finalStatus)
        assertEquals("k1", completed.transactionId)

        // The given action wins over 120; the status code still decides the reader status once a message is shown.
        val aborted = sdk.mapTransactionResponse(TransactionResponseMessage(action = "OnFailure", statusCode = 120,
            finalStatus = "Abort", displayMessagesList = listOf(DisplayMessage(0x47, "Cancelled"))))
        assertEquals(KoardTransactionActionStatus.OnFailure, aborted.actionStatus)
        assertEquals(KoardReaderStatus.complete, aborted.readerStatus)
        assertEquals(KoardTransactionFinalStatus.Abort, aborted.finalStatus)
        assertEquals("Cancelled (messageId=47)", aborted.displayMessage)

        // Unknown strings: no action, and the final status keeps the raw text.
        val unknown = sdk.mapTransactionResponse(TransactionResponseMessage(action = "Paused", statusCode = 106, finalStatus = "Timeout"))
        assertNull(unknown.actionStatus)
        assertEquals(KoardTransactionFinalStatus.Unknown("Timeout"), unknown.finalStatus)
        // With no display message, code 106 gives processing, the same as in the reader-status
        // table.
        assertEquals(KoardReaderStatus.processing, unknown.readerStatus)
        // A missing final status string maps to null, not to Unknown.
        assertNull(sdk.mapTransactionResponse(TransactionResponseMessage(action = "OnProgress")).finalStatus)
    }

    @Test
    fun theReceiptsTransactionRecordBecomesTheTransaction() {
        // A transaction record carried as the receipt text; the mapper reads it into the
        // transaction field.
        val record = """{"transaction_id":"txn_9","event_id":"evt_9","mid":"m","tid":"t","processor_mid":"pm","processor_tid":"pt",
            "account_id":"acct","currency":"USD","subtotal":1000,"total_amount":1080,"created_at":1700000000,"status":"captured",
            "payment_method":"card","card_type":"credit","card_brand":"visa","card":"4242","apple_transaction_id":"a","reader_identifier":"r"}"""
        val mapped = sdk.mapTransactionResponse(
            TransactionResponseMessage(action = "OnComplete", finalStatus = "Approve", transactionId = "kernel_1", receipt = record)
        )
        // The kernel's transactionId stays on the response, while the record's own id, txn_9, sits
        // on the nested transaction, so the two are kept apart.
        assertEquals("kernel_1", mapped.transactionId)
        assertEquals("txn_9", mapped.transaction?.transactionId)
        assertEquals(1080, mapped.transaction?.totalAmount)
        // A receipt that is plain text rather than a record leaves transaction null instead of
        // failing the mapping.
        assertNull(sdk.mapTransactionResponse(TransactionResponseMessage(action = "OnComplete", receipt = "APPROVED")).transaction)
    }
}
