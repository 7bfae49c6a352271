package com.norvilia.merchant.sdk.internal.utils

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Base64

class KicResponsePayloadsTest {

    private fun b64(text: String) = Base64.getEncoder().encodeToString(text.toByteArray())
    private fun quoted(text: String) = JsonPrimitive(text).toString()

    private val record = """{"transaction_id":"txn_1","event_id":"evt_1","mid":"m","tid":"t","processor_mid":"pm",
        |"processor_tid":"pt","account_id":"acct","currency":"USD","subtotal":1000,"total_amount":1215,
        |"created_at":1700000000,"payment_method":"card","card_type":"credit","card_brand":"visa","card":"4242",
        |"apple_transaction_id":"a","reader_identifier":"r"}""".trimMargin()

    @Test
    fun decodePayloadUnwrapsJsonStringsAndBase64UpToThreeLayers() {
        // Base64 shorter than 16 characters is not tried, so the document is long enough to encode.
        val inner = """{"amount":1215}"""
        assertEquals("json", KicResponsePayloads.decodePayload(inner)?.source)
        assertEquals("base64->json", KicResponsePayloads.decodePayload(b64(inner))?.source)
        assertEquals("json-string->base64->json", KicResponsePayloads.decodePayload(quoted(b64(inner)))?.source)
        // '?' and '>' encode to '/' and '+', so only the URL-safe alphabet ('_' and '-') reads this one.
        val urlSafe = Base64.getUrlEncoder().encodeToString("""{"q":"???>>>"}""".toByteArray())
        assertEquals("base64url->json", KicResponsePayloads.decodePayload(urlSafe)?.source)
        val threeLayers = b64(b64(b64(inner)))
        val decoded = KicResponsePayloads.decodePayload(threeLayers)
        assertEquals("base64->base64->base64->json", decoded?.source)
        assertEquals("1215", decoded?.element?.jsonObject?.get("amount")?.jsonPrimitive?.content)
        // A fourth wrapper is past the depth limit: the innermost text stays an undecoded primitive.
        val tooDeep = KicResponsePayloads.decodePayload(b64(threeLayers))
        assertEquals("base64->base64->base64->json-primitive", tooDeep?.source)
        assertEquals(b64(inner), tooDeep?.element?.jsonPrimitive?.content)
        // Bare primitives come back as such; text that is neither JSON nor base64 gives null.
        assertEquals("json-primitive", KicResponsePayloads.decodePayload("12345")?.source)
        assertNull(KicResponsePayloads.decodePayload("approved offline"))
        assertNull(KicResponsePayloads.decodePayload("  "))
    }

    @Test
    fun receiptYieldsTheTransactionRecordWhereverItIsWrapped() {
        val receipts = listOf(
            record,
            b64(record),
            // Under AcquirerCustomInfo, as a base64 JSON document holding the record as a JSON string under "data".
            """{"receiptId":"r1","AcquirerCustomInfo":"${b64("""{"data":${quoted(record)}}""")}"}""",
            // Nested objects are searched depth-first.
            """{"header":{"ok":true},"body":{"record":$record}}""",
        )
        receipts.forEach { receipt ->
            val dto = KicResponsePayloads.parseTransactionFromReceipt(receipt)
            assertEquals(receipt, "txn_1", dto?.transactionId)
            assertEquals(receipt, 1215, dto?.totalAmount)
        }
        // A record missing a required field, and a receipt that is not JSON, yield nothing.
        assertNull(KicResponsePayloads.parseTransactionFromReceipt(record.replace("\"card\":\"4242\",", "")))
        assertNull(KicResponsePayloads.parseTransactionFromReceipt("APPROVED 12.15 USD"))
    }
}
