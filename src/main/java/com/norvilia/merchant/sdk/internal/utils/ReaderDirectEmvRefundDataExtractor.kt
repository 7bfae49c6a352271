/*
 * Searches the JSON decoded from a transaction response's receipt and acquirer custom info for an
 * object holding both EMV POI additional-data containers, and returns their payloads as uppercase
 * hex, ordered by which one looks like cardholder data. Roots are walked depth-first through
 * objects, arrays and string values that decode to JSON, and the first object with both containers
 * wins. Each container value is unwrapped from primitives, arrays or wrapper objects by
 * extractContainerPayload before normalizePayload turns hex or Base64 text into hex.
 * summarizePotentialContainers walks the same roots but only describes the shapes it finds, for
 * diagnostics.
 */
package com.norvilia.merchant.sdk.internal.utils

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage
import java.util.Base64
import java.util.Locale

internal object ReaderDirectEmvRefundDataExtractor {
    /**
     * Keys are compared after normalizeKey, so spellings such as "EMV_POI_AdditionalDataContainer"
     * and "emvPoiAdditionalDataContainer" both match this form.
     */
    private const val additionalDataKey = "emvpoiadditionaldatacontainer"
    private const val additionalPoiDataKey = "emvpoiadditionalpoidatacontainer"
    /**
     * Allows both the standard and URL-safe alphabets plus padding, so normalizePayload can try
     * either decoder on a match.
     */
    private val base64Regex = Regex("^[A-Za-z0-9+/_=-]+$")
    /**
     * Matched with startsWith against the uppercased payload, so "9F" accepts any payload whose
     * hex text begins with 9F.
     */
    private val likelyGeneralPrefixes = listOf("82", "84", "95", "9A", "9C", "9F", "5F")
    /**
     * Already in normalized key form, and probed in this order by extractObjectPayload; the first
     * key that yields a non-empty payload wins.
     */
    private val containerValueKeys = listOf(
        "value",
        "data",
        "payload",
        "content",
        "raw",
        "hex",
        "hexstring",
        "tlv",
        "bytes",
        "bytearray",
        "encoded",
        "base64",
        "base64url",
        "string",
        "text"
    )

    /**
     * The receipt root is searched before acquirerCustomInfo; the result is null when neither
     * decodes or no object in them holds both containers.
     */
    fun extract(response: TransactionResponseMessage): DirectEmvRefundData? {
        return decodeSearchRoots(response)
            .firstNotNullOfOrNull { (root, source) -> findDirectEmvRefundData(root, source) }
    }

    /**
     * Produces text such as receipt{additional=primitive(len=40), additionalPoi=missing}, with one
     * entry per root joined by "; ", or "none" when nothing is found.
     */
    fun summarizePotentialContainers(response: TransactionResponseMessage): String {
        return decodeSearchRoots(response)
            .mapNotNull { (root, source) -> summarizePotentialContainers(root, source) }
            .joinToString("; ")
            .ifBlank { "none" }
    }

    /**
     * An object that itself holds both containers wins over its children; children are visited in
     * entry order, and the path grows by ".key", "[]" or ".json".
     */
    private fun findDirectEmvRefundData(node: JsonElement, source: String): DirectEmvRefundData? {
        return when (node) {
            is JsonObject -> extractFromObject(node, source)
                ?: node.entries.firstNotNullOfOrNull { (key, value) -> findNested(value, "$source.$key") }

            is JsonArray -> node.firstNotNullOfOrNull { value -> findNested(value, "$source[]") }
            is JsonPrimitive -> {
                // Numbers and booleans cannot carry a nested document, so only string primitives
                // are decoded further.
                if (!node.isString) return null
                // String values may themselves carry an encoded JSON document
                node.contentOrNull?.let(KicResponsePayloads::decodePayload)?.element
                    ?.takeIf { it !is JsonPrimitive }
                    ?.let { findDirectEmvRefundData(it, "$source.json") }
            }
        }
    }

    private fun findNested(node: JsonElement, source: String): DirectEmvRefundData? {
        return findDirectEmvRefundData(node, source)
    }

    private fun extractFromObject(jsonObject: JsonObject, source: String): DirectEmvRefundData? {
        // If two keys normalize to the same string, associate keeps the later entry.
        val normalized = jsonObject.entries.associate { (key, value) -> normalizeKey(key) to value }
        // Both containers are required; if either is absent or yields no payload, this object is
        // rejected and the caller searches its children instead.
        val additionalData = normalized[additionalDataKey]
            ?.let(::extractContainerPayload)
            ?.let(::normalizePayload)
            ?: return null
        val additionalPoiData = normalized[additionalPoiDataKey]
            ?.let(::extractContainerPayload)
            ?.let(::normalizePayload)
            ?: return null

        return mapContainers(
            additionalData = additionalData,
            additionalPoiData = additionalPoiData,
            source = source
        )
    }

    // Decides which container holds the cardholder data: by TLV shape first, otherwise the shorter one.
    private fun mapContainers(
        additionalData: String,
        additionalPoiData: String,
        source: String
    ): DirectEmvRefundData {
        val additionalContainsCard = looksLikeCardholderData(additionalData)
        val additionalPoiContainsCard = looksLikeCardholderData(additionalPoiData)
        val additionalLooksGeneral = looksLikeGeneralEmvData(additionalData)
        val additionalPoiLooksGeneral = looksLikeGeneralEmvData(additionalPoiData)

        // Shape wins only when one side looks like cardholder data and the other like general
        // data, e.g. additionalData "5A08…" with additionalPoiData "9F2608…" of 20 or more
        // characters gives "container-shape"; otherwise the last argument is true and equal
        // lengths keep the original order.
        return when {
            additionalContainsCard && additionalPoiLooksGeneral -> {
                DirectEmvRefundData(
                    additionalData,
                    additionalPoiData,
                    source,
                    "container-shape",
                    false
                )
            }

            additionalPoiContainsCard && additionalLooksGeneral -> {
                DirectEmvRefundData(
                    additionalPoiData,
                    additionalData,
                    source,
                    "container-shape-swapped",
                    false
                )
            }

            additionalData.length <= additionalPoiData.length -> {
                DirectEmvRefundData(
                    additionalData,
                    additionalPoiData,
                    source,
                    "container-length",
                    true
                )
            }

            else -> {
                DirectEmvRefundData(
                    additionalPoiData,
                    additionalData,
                    source,
                    "container-length-swapped",
                    true
                )
            }
        }
    }

    private fun normalizePayload(raw: String): String {
        // One quote is stripped from each end, for payloads that arrive still JSON-quoted.
        val candidate = raw.trim().removePrefix("\"").removeSuffix("\"")
        // Whitespace is removed only for the hex test; the Base64 branch uses the candidate as is,
        // so Base64 text with spaces fails the regex and is returned unchanged.
        val hexCandidate = candidate.filterNot(Char::isWhitespace)
        if (looksLikeHex(hexCandidate)) {
            return hexCandidate.uppercase(Locale.ROOT)
        }
        // Hex is tested first, so text that is valid as both is read as hex; the 16-character
        // floor keeps short values from being Base64-decoded, and anything failing both checks
        // comes back trimmed and unquoted.
        if (candidate.length >= 16 && base64Regex.matches(candidate)) {
            val decodedHex = decodeBase64AsHex(candidate, urlSafe = false)
                ?: decodeBase64AsHex(candidate, urlSafe = true)
            if (decodedHex != null) {
                return decodedHex
            }
        }
        return candidate
    }

    private fun decodeBase64AsHex(raw: String, urlSafe: Boolean): String? {
        val decoder = if (urlSafe) Base64.getUrlDecoder() else Base64.getDecoder()
        // Rounds up to a multiple of four, e.g. length 22 becomes 24 with two '=' added; a length
        // already divisible by four gets none.
        val paddedLength = (raw.length + 3) / 4 * 4
        val padded = raw.padEnd(paddedLength, '=')
        // Decoder errors, such as characters outside this alphabet, become null so the caller can
        // retry with the URL-safe decoder.
        val decodedBytes = runCatching { decoder.decode(padded) }.getOrNull() ?: return null
        // The decoded bytes may be a hex string in ASCII rather than raw TLV bytes
        val asAscii = String(decodedBytes, Charsets.UTF_8).trim()
        if (looksLikeHex(asAscii)) {
            return asAscii.uppercase(Locale.ROOT)
        }
        // Each byte becomes two uppercase hex digits, e.g. byte -1 gives FF.
        return decodedBytes.joinToString(separator = "") { byte -> "%02X".format(byte) }
    }

    private fun looksLikeCardholderData(value: String): Boolean {
        if (!looksLikeHex(value)) return false
        val upper = value.uppercase(Locale.ROOT)
        // Besides the two leading tags, a first 'D' at index 12 to 40 counts, e.g.
        // "4761739001010010D2512…" has 'D' at index 16.
        return upper.startsWith("57") || upper.startsWith("5A") || upper.indexOf('D').let { index ->
            index in 12..40
        }
    }

    private fun looksLikeGeneralEmvData(value: String): Boolean {
        if (!looksLikeHex(value)) return false
        val upper = value.uppercase(Locale.ROOT)
        // Needs a listed prefix and at least 20 hex characters, so "9F2701" alone is too short.
        return likelyGeneralPrefixes.any(upper::startsWith) && upper.length >= 20
    }

    /**
     * Odd lengths and single characters fail, so a lone "A" is never treated as hex.
     */
    private fun looksLikeHex(value: String): Boolean =
        value.length >= 2 && value.length % 2 == 0 && value.all { char ->
            char in '0'..'9' || char in 'A'..'F' || char in 'a'..'f'
        }

    /**
     * A field that fails to decode is simply left out, so the list holds zero, one or two roots.
     */
    private fun decodeSearchRoots(response: TransactionResponseMessage): List<Pair<JsonElement, String>> {
        return buildList {
            KicResponsePayloads.decodePayload(response.receipt)?.element?.let { add(it to "receipt") }
            KicResponsePayloads.decodePayload(response.acquirerCustomInfo)?.element?.let { add(it to "acquirerCustomInfo") }
        }
    }

    private fun summarizePotentialContainers(node: JsonElement, source: String): String? {
        return when (node) {
            is JsonObject -> {
                val normalized = node.entries.associate { (key, value) -> normalizeKey(key) to value }
                val additional = normalized[additionalDataKey]
                val additionalPoi = normalized[additionalPoiDataKey]
                // Unlike extractFromObject, one container is enough to report the object, so
                // partial matches appear with the other side shown as "missing".
                if (additional != null || additionalPoi != null) {
                    "$source{additional=${describeElement(additional)}, additionalPoi=${describeElement(additionalPoi)}}"
                } else {
                    node.entries.firstNotNullOfOrNull { (key, value) ->
                        summarizePotentialContainers(value, "$source.$key")
                    }
                }
            }

            is JsonArray -> node.firstNotNullOfOrNull { value ->
                summarizePotentialContainers(value, "$source[]")
            }

            is JsonPrimitive -> {
                if (!node.isString) null
                else node.contentOrNull
                    ?.let(KicResponsePayloads::decodePayload)
                    ?.element
                    ?.takeIf { it !is JsonPrimitive }
                    ?.let { nested -> summarizePotentialContainers(nested, "$source.json") }
            }
        }
    }

    private fun describeElement(element: JsonElement?): String {
        return when (element) {
            null -> "missing"
            is JsonPrimitive -> {
                // A JSON null has no content and is reported as blank.
                val content = element.contentOrNull?.trim()
                if (content.isNullOrEmpty()) {
                    "primitive(blank)"
                } else {
                    "primitive(len=${content.length})"
                }
            }

            is JsonArray -> "array(size=${element.size})"
            is JsonObject -> {
                // Only key names are listed, never values, so the summary carries no payload
                // content.
                val keys = element.keys.sorted().joinToString(prefix = "[", postfix = "]")
                "object(keys=$keys)"
            }
        }
    }

    private fun extractContainerPayload(element: JsonElement, depth: Int = 0): String? {
        // Each nested array or object adds one to depth, so at most six wrapper levels are
        // unwrapped before giving up; a primitive holding the text "null" also yields no payload.
        if (depth > 6) return null
        return when (element) {
            is JsonPrimitive -> element.contentOrNull?.trim()?.takeIf { it.isNotEmpty() && it != "null" }
            is JsonArray -> extractArrayPayload(element, depth + 1)
            is JsonObject -> extractObjectPayload(element, depth + 1)
        }
    }

    private fun extractArrayPayload(array: JsonArray, depth: Int): String? {
        if (array.isEmpty()) return null

        // Every element must parse as a byte, e.g. [90, 8] becomes "5A08"; one non-byte element
        // sends the array to the later rules.
        val numericBytes = array.mapNotNull(::asByteValueOrNull)
        if (numericBytes.size == array.size) {
            return bytesToHex(numericBytes)
        }

        // A one-element array is unwrapped without adding another depth level.
        if (array.size == 1) {
            return extractContainerPayload(array.first(), depth)
        }

        val primitiveTextParts = array.mapNotNull { element -> (element as? JsonPrimitive)?.contentOrNull?.trim() }
        if (primitiveTextParts.size == array.size) {
            val parsedBytes = primitiveTextParts.mapNotNull(::parseByteValue)
            if (parsedBytes.size == primitiveTextParts.size) {
                return bytesToHex(parsedBytes)
            }

            // Parts that are not all bytes are concatenated, so ["5A08", "4761"] becomes
            // "5A084761"; parseByteValue rejects "5A08" as longer than one byte.
            val joined = primitiveTextParts.joinToString(separator = "")
            if (joined.isNotBlank()) {
                return joined
            }
        }

        // Mixed arrays fall back to the first element that yields a payload.
        return array.firstNotNullOfOrNull { extractContainerPayload(it, depth) }
    }

    private fun extractObjectPayload(jsonObject: JsonObject, depth: Int): String? {
        val normalized = jsonObject.entries.associate { (key, value) -> normalizeKey(key) to value }
        containerValueKeys.firstNotNullOfOrNull { key ->
            normalized[key]?.let { child -> extractContainerPayload(child, depth) }
        }?.let { return it }

        // Objects keyed by byte index ("0", "1", ...) are treated as byte arrays
        val numericEntries = jsonObject.entries.mapNotNull { (key, value) ->
            key.toIntOrNull()?.let { index -> index to asByteValueOrNull(value) }
        }
        // Every key must be an integer and every value a byte, e.g. {"1":"8","0":"90"} sorts to
        // 90, 8 and gives "5A08".
        if (jsonObject.isNotEmpty() && numericEntries.size == jsonObject.size && numericEntries.all { it.second != null }) {
            return bytesToHex(numericEntries.sortedBy { it.first }.mapNotNull { it.second })
        }

        // A single entry under an unrecognized key is unwrapped; objects with several unrecognized
        // keys yield null.
        if (jsonObject.size == 1) {
            return extractContainerPayload(jsonObject.values.first(), depth)
        }

        return null
    }

    private fun asByteValueOrNull(element: JsonElement): Int? {
        val primitive = element as? JsonPrimitive ?: return null
        val text = primitive.contentOrNull?.trim() ?: return null
        return parseByteValue(text)
    }

    private fun parseByteValue(raw: String): Int? {
        val text = raw.trim()
        if (text.isEmpty()) return null

        val normalized = text
            .removePrefix("0x")
            .removePrefix("0X")

        return when {
            // Digit-only text without a 0x prefix is read as decimal first, so "10" is byte 0x0A,
            // not 0x10, and "300" is rejected.
            normalized == text && normalized.matches(Regex("^[0-9]+$")) -> normalized.toIntOrNull()
            // Text with a 0x prefix, or with any letter, is read as one or two hex digits, e.g.
            // "0x10" gives 16 and "5a" gives 90; "0x100" and a bare "0x" match neither rule and
            // give null.
            normalized.matches(Regex("^[0-9A-Fa-f]{1,2}$")) -> normalized.toIntOrNull(radix = 16)
            else -> null
        }?.takeIf { it in 0..255 }
    }

    private fun bytesToHex(values: List<Int>): String =
        values.joinToString(separator = "") { value -> "%02X".format(value) }

    /**
     * Drops every character that is not a letter or digit, then lowercases, e.g.
     * "EMV_POI-Additional.Data" becomes "emvpoiadditionaldata".
     */
    private fun normalizeKey(key: String): String =
        key.filter { it.isLetterOrDigit() }.lowercase(Locale.ROOT)
}
