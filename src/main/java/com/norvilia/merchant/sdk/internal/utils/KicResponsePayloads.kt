/*
 * Unwraps terminal response strings that may be JSON, JSON-encoded strings or Base64 text wrapping
 * either, and turns them into transaction records or compact log summaries. decodePayload peels
 * layers recursively up to a depth cap and records each layer in a source trail such as
 * "base64->json". parseTransactionFromReceipt searches the decoded tree for an object that
 * deserializes into TransactionDTO. The summarize methods report lengths, a SHA-256 prefix and the
 * decoded shape of free-form fields, and read selected tags from EMV TLV hex with a small BER-TLV
 * walker. The object keeps no mutable state between calls.
 */
package com.norvilia.merchant.sdk.internal.utils

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import com.norvilia.merchant.sdk.internal.api.dto.TransactionDTO
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import java.security.MessageDigest
import java.util.Base64

internal object KicResponsePayloads {
    /**
     * Unknown keys are ignored, so DTO decoding succeeds on objects that carry extra fields.
     */
    private val lenientJson = Json { ignoreUnknownKeys = true }
    /**
     * Accepts both the standard and the URL-safe alphabets plus padding, so one check gates both
     * decoders.
     */
    private val base64Regex = Regex("^[A-Za-z0-9+/_=-]+$")

    /**
     * Returns null for null, blank or unrecognised input.
     */
    fun decodePayload(raw: String?): DecodedPayload? = decodePayloadInternal(raw, depth = 0)

    /**
     * Returns null when the receipt does not decode or when no object anywhere in it deserializes
     * into TransactionDTO.
     */
    fun parseTransactionFromReceipt(receipt: String?): TransactionDTO? {
        val decoded = decodePayload(receipt)?.element ?: return null
        return extractTransactionDto(decoded)
    }

    fun summarizeResponse(response: TransactionResponseMessage): String {
        // A null extras map prints "none", while an empty map prints "[]".
        val extras = response.extras?.entries?.joinToString(prefix = "[", postfix = "]") { (key, value) ->
            "$key:${summarizeValue(value)}"
        } ?: "none"
        return buildString {
            append("action=").append(response.action)
            append(", finalStatus=").append(response.finalStatus)
            append(", statusCode=").append(response.statusCode)
            append(", transactionId=").append(response.transactionId)
            append(", receipt=").append(summarizeValue(response.receipt))
            append(", acquirerCustomInfo=").append(summarizeValue(response.acquirerCustomInfo))
            append(", extras=").append(extras)
            append(", cvm=").append(summarizeValue(response.cvm))
            // Only the number of display messages is logged, and a null list counts as 0.
            append(", displayMessages=").append(response.displayMessagesList?.size ?: 0)
        }
    }

    fun summarizeEmvTlv(hexTlv: String?): String {
        // Removing whitespace and uppercasing makes the reported len and hash independent of
        // spacing and letter case.
        val normalized = hexTlv
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?.filterNot(Char::isWhitespace)
            ?.uppercase()
            ?: return "missing"

        val transactionType = extractTlvTag(normalized, "9C")
        val cvmResults = extractTlvTag(normalized, "9F34")
        val applicationInterchangeProfile = extractTlvTag(normalized, "82")
        val ttqValue = extractTlvTag(normalized, "9F66")
        val mappedResultCode = extractTlvTag(normalized, "DF4B")
        // The amount tags accept only decimal digits, so "000000001250" gives 1250, while a value
        // containing A–F prints "missing".
        val amountAuthorizedNumeric = decodeBcdAmount(extractTlvTag(normalized, "9F02"))
        val transactionAmountHint = decodeBcdAmount(extractTlvTag(normalized, "81"))
        val cashbackAmount = decodeBcdAmount(extractTlvTag(normalized, "9F03"))
        val transactionCurrencyCode = extractTlvTag(normalized, "5F2A")
        // Only the presence of tag 57 is reported, and its value never enters the summary.
        val hasTrack2Equivalent = extractTlvTag(normalized, "57") != null

        return buildString {
            append("len=").append(normalized.length)
            append(", sha256=").append(sha256(normalized).take(10))
            append(", 9C=").append(transactionType ?: "missing")
            append(", 9F34=").append(cvmResults ?: "missing")
            append(", 82=").append(applicationInterchangeProfile ?: "missing")
            append(", 9F66=").append(ttqValue ?: "missing")
            append(", DF4B=").append(mappedResultCode ?: "missing")
            append(", 9F02=").append(amountAuthorizedNumeric?.toString() ?: "missing")
            append(", 81=").append(transactionAmountHint?.toString() ?: "missing")
            append(", 9F03=").append(cashbackAmount?.toString() ?: "missing")
            append(", 5F2A=").append(transactionCurrencyCode ?: "missing")
            append(", 57=").append(if (hasTrack2Equivalent) "present" else "missing")
        }
    }

    private fun decodePayloadInternal(raw: String?, depth: Int): DecodedPayload? {
        // The recursion stops after depth 3, so at most four nested layers are unwrapped.
        if (depth > 3) {
            return null
        }

        val trimmed = raw?.trim()?.takeIf(String::isNotEmpty) ?: return null
        val jsonElement = runCatching { lenientJson.parseToJsonElement(trimmed) }.getOrNull()
        if (jsonElement != null) {
            when (jsonElement) {
                // Objects and arrays are returned as they are.
                !is JsonPrimitive -> return DecodedPayload(jsonElement, source = "json")
                else -> {
                    val content = jsonElement.contentOrNull
                    // A quoted string is decoded again by its inner content. If that fails,
                    // control falls through to the Base64 attempt and then to the primitive
                    // fallback.
                    if (jsonElement.isString && content != null && content != trimmed) {
                        decodePayloadInternal(content, depth + 1)?.let { nested ->
                            return DecodedPayload(nested.element, source = "json-string->${nested.source}")
                        }
                    }
                }
            }
        }

        // Candidates are tried in order, standard Base64 before URL-safe, and the first one that
        // decodes recursively wins, prefixing its label to the trail.
        for ((decodedText, source) in decodeBase64Candidates(trimmed)) {
            val nested = decodePayloadInternal(decodedText, depth + 1)
            if (nested != null) {
                return DecodedPayload(nested.element, source = "$source->${nested.source}")
            }
        }

        // The fallback returns any JSON primitive, such as a number, boolean or quoted string,
        // whose content could not be unwrapped further.
        val primitiveElement = runCatching { lenientJson.parseToJsonElement(trimmed) }.getOrNull()
        if (primitiveElement != null) {
            return DecodedPayload(primitiveElement, source = "json-primitive")
        }
        return null
    }

    /**
     * The search order is the object itself, then its AcquirerCustomInfo string decoded as a
     * payload, then its data field, then each child value in turn. Arrays and primitives reached
     * by this recursion yield null, so DTOs inside arrays are not found.
     */
    private fun extractTransactionDto(element: JsonElement): TransactionDTO? {
        val jsonObject = element as? JsonObject ?: return null
        decodeTransactionDto(jsonObject)?.let { return it }

        findStringValue(jsonObject, listOf("AcquirerCustomInfo", "acquirerCustomInfo"))
            ?.let { decodePayload(it)?.element?.let(::extractTransactionDto) }
            ?.let { return it }

        jsonObject["data"]?.let { data ->
            extractTransactionData(data)?.let { return it }
        }

        // The search is depth-first over children, and the first child that yields a DTO wins.
        return jsonObject.values
            .firstNotNullOfOrNull(::extractTransactionDto)
    }

    private fun extractTransactionData(element: JsonElement): TransactionDTO? {
        return when (element) {
            is JsonObject -> decodeTransactionDto(element)
            is JsonPrimitive -> {
                // A JSON null has no content and yields null.
                val content = element.contentOrNull ?: return null
                // String content is first unwrapped and searched as a payload. Only if that fails
                // is it decoded directly as TransactionDTO text.
                decodePayload(content)?.element?.let(::extractTransactionDto)
                    ?: runCatching { lenientJson.decodeFromString(TransactionDTO.serializer(), content) }.getOrNull()
            }
            else -> null
        }
    }

    private fun decodeTransactionDto(jsonObject: JsonObject): TransactionDTO? {
        // Missing required fields or wrong types give null instead of an exception.
        return runCatching {
            lenientJson.decodeFromJsonElement(TransactionDTO.serializer(), jsonObject)
        }.getOrNull()
    }

    private fun findStringValue(jsonObject: JsonObject, keys: List<String>): String? {
        // Keys are tried in order, and blank or non-primitive values are skipped.
        for (key in keys) {
            val primitive = jsonObject[key] as? JsonPrimitive ?: continue
            val content = primitive.contentOrNull
            if (!content.isNullOrBlank()) {
                return content
            }
        }
        return null
    }

    private fun decodeBase64Candidates(raw: String): List<Pair<String, String>> {
        // Strings under 16 characters are skipped, so short words or numbers that happen to be
        // valid Base64 are not decoded.
        if (raw.length < 16 || !base64Regex.matches(raw)) {
            return emptyList()
        }

        // When both decoders give the same text, as they do when no + / - or _ appears, distinctBy
        // keeps only the "base64" entry.
        return buildList {
            decodeBase64(raw, urlSafe = false)?.let { value -> add(value to "base64") }
            decodeBase64(raw, urlSafe = true)?.let { value -> add(value to "base64url") }
        }.distinctBy { (decoded, _) -> decoded }
    }

    private fun decodeBase64(raw: String, urlSafe: Boolean): String? {
        // The string is padded to a multiple of 4. Length 18 becomes 20 with "==". Length 17 gets
        // three '=', which the decoder rejects, giving null.
        val padded = raw.padEnd(((raw.length + 3) / 4) * 4, '=')
        val decoder = if (urlSafe) Base64.getUrlDecoder() else Base64.getDecoder()
        val decoded = runCatching { decoder.decode(padded) }.getOrNull() ?: return null

        // Only tab, LF, CR and printable ASCII are accepted, so binary results are not treated as
        // text.
        return if (isAsciiText(decoded)) {
            decoded.toString(Charsets.UTF_8).trim()
        } else {
            null
        }
    }

    private fun isAsciiText(bytes: ByteArray): Boolean {
        // An empty decode counts as not text.
        if (bytes.isEmpty()) {
            return false
        }
        return bytes.all { byte ->
            val value = byte.toInt() and 0xff
            value == 9 || value == 10 || value == 13 || value in 32..126
        }
    }

    private fun summarizeValue(raw: String?): String {
        val value = raw?.trim()
        if (value.isNullOrEmpty()) {
            return "missing"
        }

        // The hash is taken over the trimmed value, so surrounding whitespace does not change it.
        val hashPrefix = sha256(value).take(10)
        val decoded = decodePayload(value)
        val shape = when {
            decoded == null -> "unparsed"
            // Keys are sorted so the same object always logs identically.
            decoded.element is JsonObject -> "${decoded.source}:${decoded.element.keys.sorted().joinToString(prefix = "[", postfix = "]")}"
            decoded.element is JsonArray -> "${decoded.source}:array(size=${decoded.element.size})"
            decoded.element is JsonPrimitive -> "${decoded.source}:primitive"
            else -> "unparsed"
        }
        // Yields output such as "len=40, sha256=3fa1b2c4d5, json:[amount, id]".
        return "len=${value.length}, sha256=$hashPrefix, $shape"
    }

    private fun extractTlvTag(hexTlv: String, tag: String): String? {
        // Every call re-parses the whole hex string, and any non-hex pair makes the lookup return
        // null.
        val data = runCatching { hexTlv.chunked(2).map { it.toInt(16).toByte() }.toByteArray() }.getOrNull() ?: return null
        val targetTag = runCatching { tag.chunked(2).map { it.toInt(16).toByte() }.toByteArray() }.getOrNull() ?: return null
        var offset = 0

        // When the low five bits of the first byte are all set, more tag bytes follow until one
        // has bit 8 clear. For example, 9F then 34 gives the two-byte tag 9F34.
        fun readTag(): ByteArray? {
            if (offset >= data.size) return null
            val start = offset
            val first = data[offset].toInt() and 0xFF
            offset += 1

            if ((first and 0x1F) == 0x1F) {
                while (offset < data.size) {
                    val next = data[offset].toInt() and 0xFF
                    offset += 1
                    if ((next and 0x80) == 0) {
                        break
                    }
                }
            }
            return data.copyOfRange(start, offset)
        }

        // In short form a byte below 0x80 is the length itself. In long form the low bits count
        // the following bytes, so 81 9A gives 154.
        fun readLength(): Int? {
            if (offset >= data.size) return null
            val first = data[offset].toInt() and 0xFF
            offset += 1
            if ((first and 0x80) == 0) {
                return first
            }

            val numBytes = first and 0x7F
            // Too few bytes left for the length aborts the whole lookup.
            if (offset + numBytes > data.size) return null
            var length = 0
            repeat(numBytes) {
                length = (length shl 8) or (data[offset].toInt() and 0xFF)
                offset += 1
            }
            return length
        }

        // Only the top level is walked, so the contents of constructed templates are skipped and
        // tags nested inside them are not found.
        while (offset < data.size) {
            val currentTag = readTag() ?: return null
            val length = readLength() ?: return null
            // A length running past the data, or overflowing to a negative one, aborts instead of
            // copying a partial value.
            if (length !in 0..data.size - offset) return null
            val value = data.copyOfRange(offset, offset + length)
            offset += length
            // The first match wins, and its value is returned as uppercase hex.
            if (currentTag.contentEquals(targetTag)) {
                return value.joinToString(separator = "") { byte -> "%02X".format(byte.toInt() and 0xFF) }
            }
        }

        return null
    }

    /**
     * Values beyond the Int range, such as a 12-digit amount above 2147483647, give null.
     */
    private fun decodeBcdAmount(valueHex: String?): Int? {
        val normalized = valueHex?.trim()?.takeIf(String::isNotEmpty) ?: return null
        if (normalized.any { it !in '0'..'9' }) {
            return null
        }
        return normalized.toIntOrNull()
    }

    private fun sha256(value: String): String {
        // Kotlin's toByteArray encodes as UTF-8, and the digest is rendered as 64 lowercase hex
        // characters.
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        return digest.joinToString(separator = "") { byte -> "%02x".format(byte) }
    }
}
