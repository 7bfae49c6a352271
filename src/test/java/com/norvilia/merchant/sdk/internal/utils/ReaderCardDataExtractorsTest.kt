package com.norvilia.merchant.sdk.internal.utils

import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Base64

class ReaderCardDataExtractorsTest {

    private val track2 = "5708476173900101001D"
    // 9F02 amount 1215, 9C transaction type 20.
    private val general = "9F02060000000012159C0120"

    private fun reply(
        transactionId: String? = null,
        extras: Map<String, String>? = null,
        acquirerCustomInfo: String? = null,
        receipt: String? = null,
    ) = TransactionResponseMessage(
        action = "OnComplete", finalStatus = "Approve", transactionId = transactionId,
        receipt = receipt, acquirerCustomInfo = acquirerCustomInfo, extras = extras
    )

    @Test
    fun cardReadDataComesFromTheFirstRootThatHoldsAllThreeFields() {
        // As the kernel sends it: flat extras, keys in any spelling, the response's own id.
        assertEquals(
            ReaderCardReadData("kernel_1", track2, general, 1, pinBypassed = true, isPINFallback = false, source = "extras"),
            ReaderCardReadDataExtractor.extract(
                reply("kernel_1", extras = mapOf("Payment_Card_Data" to track2, "general-card-data" to general,
                    "outcome" to "1", "pinBypassed" to "yes", "isPINFallback" to "maybe")),
                fallbackId = "fallback"
            )
        )
        // A JSON string inside extras is searched too; its own id wins over the response's.
        val nested = """{"paymentCardData":"$track2","generalCardData":"$general","outcome":3,"id":"inner","isPinFallback":true}"""
        assertEquals(
            ReaderCardReadData("inner", track2, general, 3, pinBypassed = false, isPINFallback = true, source = "extras[1].json"),
            ReaderCardReadDataExtractor.extract(
                reply("kernel_1", extras = mapOf("note" to "x", "cardData" to nested), acquirerCustomInfo = nested.replace("inner", "aci")),
                fallbackId = null
            )
        )
        // Extras without the fields fall through to acquirerCustomInfo, then to the receipt; the fallback id fills in.
        val noId = """{"card":{"paymentCardData":"$track2","generalCardData":"$general","outcome":"2"}}"""
        assertEquals(
            ReaderCardReadData("fallback", track2, general, 2, pinBypassed = false, isPINFallback = false, source = "receipt[0]"),
            ReaderCardReadDataExtractor.extract(
                reply(extras = mapOf("outcome" to "1"), receipt = Base64.getEncoder().encodeToString(noId.toByteArray())),
                fallbackId = "fallback"
            )
        )
        // No id anywhere, or a missing field, gives nothing.
        assertNull(ReaderCardReadDataExtractor.extract(reply(receipt = noId), fallbackId = null))
        assertNull(ReaderCardReadDataExtractor.extract(
            reply("k", extras = mapOf("paymentCardData" to track2, "generalCardData" to general)), fallbackId = "f"))
    }

    private fun containers(additional: String, additionalPoi: String) =
        """{"EmvPoiAdditionalDataContainer":$additional,"emv_poi_additional_poi_data_container":$additionalPoi}"""

    private fun q(text: String) = JsonPrimitive(text).toString()

    @Test
    fun directEmvDataTellsCardFromGeneralDataByShapeThenByLength() {
        fun extract(receipt: String?, acquirerCustomInfo: String? = null) =
            ReaderDirectEmvRefundDataExtractor.extract(reply(receipt = receipt, acquirerCustomInfo = acquirerCustomInfo))

        assertEquals(
            DirectEmvRefundData(track2, general, "receipt", "container-shape", false),
            extract(containers(q(track2.lowercase()), q(general)))
        )
        assertEquals(
            DirectEmvRefundData(track2, general, "receipt.emv", "container-shape-swapped", false),
            extract("""{"emv":${containers(q(general), q(track2))}}""")
        )
        // Neither shape decides: the shorter payload is the card data, and the mapping may be swapped later.
        assertEquals(
            DirectEmvRefundData("ABCD", "0102030405", "acquirerCustomInfo", "container-length", true),
            extract(null, containers(q("ABCD"), q("0102030405")))
        )
        assertEquals(
            DirectEmvRefundData("AB", "ABCD", "receipt", "container-length-swapped", true),
            extract(containers(q("ABCD"), q("AB")))
        )
        // Byte arrays (decimal, so 87 is 0x57) and base64 of raw bytes are read as hex.
        val generalBase64 = Base64.getEncoder().encodeToString(general.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
        assertEquals(
            DirectEmvRefundData("57021234", general, "receipt", "container-shape", false),
            extract(containers("""{"bytes":[87,2,18,52]}""", """{"value":${q(generalBase64)}}"""))
        )
        // Bytes given with a 0x prefix are hex, digits or not.
        assertEquals(
            DirectEmvRefundData("57021234", general, "receipt", "container-shape", false),
            extract(containers("""["0x57","0x02","0x12","0x34"]""", q(general)))
        )
        // Both containers are needed.
        assertNull(extract("""{"EmvPoiAdditionalDataContainer":${q(track2)}}"""))
    }
}
