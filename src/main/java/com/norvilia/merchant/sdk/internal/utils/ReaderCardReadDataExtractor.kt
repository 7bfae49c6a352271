/*
 * Finds a card-read record (payment card data, general card data and an outcome) inside a
 * transaction response. It searches the response extras, then the decoded acquirer custom info,
 * then the decoded receipt, and returns the first match. Each root is walked depth-first through
 * JSON objects, maps, arrays, iterables and strings that decode to nested payloads. Keys are
 * matched after normalisation, and values are coerced leniently. A separate summary renders a
 * found record on one line, showing only the length of the payment data.
 */
package com.norvilia.merchant.sdk.internal.utils

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import com.pelvinex.kic.sdk.common.ipc.TransactionResponseMessage

import java.util.Locale

internal object ReaderCardReadDataExtractor {
    fun extract(
        response: TransactionResponseMessage,
        fallbackId: String?
    ): ReaderCardReadData? {
        // The response's own transaction id wins. The fallback is used only when that id is null,
        // and then only for a matched map that has no non-blank id of its own.
        val resolvedTransactionId = response.transactionId ?: fallbackId

        // Search roots in order: extras, acquirer custom info, receipt
        val searchRoots = buildList<Pair<Any, String>> {
            response.extras?.takeIf { it.isNotEmpty() }?.let {
                add(it to "extras")
            }
            KicResponsePayloads.decodePayload(response.acquirerCustomInfo)?.element?.let {
                add(it to "acquirerCustomInfo")
            }
            KicResponsePayloads.decodePayload(response.receipt)?.element?.let {
                add(it to "receipt")
            }
        }

        // Roots are tried in insertion order and the first non-null result is returned, so a match
        // in extras hides any match in the receipt.
        return searchRoots.firstNotNullOfOrNull { (root, source) ->
            findReaderCardReadData(root, resolvedTransactionId, source)
        }
    }

    fun summarize(data: ReaderCardReadData): String = buildString {
        append("id=").append(data.id)
        append(", source=").append(data.source)
        append(", outcome=").append(data.outcome)
        append(", pinBypassed=").append(data.pinBypassed)
        append(", isPINFallback=").append(data.isPINFallback)
        // Only the length of the payment card data is written, never its content.
        append(", paymentLen=").append(data.paymentCardData.length)
        append(", generalTlv=").append(KicResponsePayloads.summarizeEmvTlv(data.generalCardData))
    }

    @Suppress("ReturnCount")
    private fun findReaderCardReadData(node: Any?, fallbackId: String?, source: String): ReaderCardReadData? {
        val normalizedMap = node.asNormalizedMap()
        if (normalizedMap != null) {
            val paymentCardData = normalizedMap["paymentcarddata"]?.asNonBlankString()
            val generalCardData = normalizedMap["generalcarddata"]?.asNonBlankString()
            val outcome = normalizedMap["outcome"]?.asInt()
            // A map counts as a match only when all three required fields coerce to usable values;
            // otherwise its values are searched instead.
            if (paymentCardData != null && generalCardData != null && outcome != null) {
                // This return exits the whole call, not just the match. A map with all three
                // fields but no id and no fallback ends the search of that branch without
                // descending into its children.
                val resolvedId = normalizedMap["id"]?.asNonBlankString() ?: fallbackId ?: return null

                return ReaderCardReadData(
                    id = resolvedId,
                    paymentCardData = paymentCardData,
                    generalCardData = generalCardData,
                    outcome = outcome,
                    pinBypassed = normalizedMap["pinbypassed"]?.asBoolean() ?: false,
                    isPINFallback = normalizedMap["ispinfallback"]?.asBoolean() ?: false,
                    source = source,
                )
            }

            // The index is the child's position among the map values, not its key, so a path reads
            // like "extras[2][0]".
            node.children().forEachIndexed { index, child ->
                findReaderCardReadData(child, fallbackId, "$source[$index]")?.let { return it }
            }
        } else {
            when (node) {
                is JsonArray -> node.forEachIndexed { index, child ->
                    findReaderCardReadData(child, fallbackId, "$source[$index]")?.let { return it }
                }
                is Iterable<*> -> node.forEachIndexed { index, child ->
                    findReaderCardReadData(child, fallbackId, "$source[$index]")?.let { return it }
                }
                is String -> {
                    // A string is treated as an encoded payload; a match inside it gets a ".json"
                    // suffix, for example "receipt[1].json".
                    KicResponsePayloads.decodePayload(node)?.element?.let { nested ->
                        findReaderCardReadData(nested, fallbackId, "$source.json")?.let { return it }
                    }
                }
            }
        }

        return null
    }

    private fun Any?.asNormalizedMap(): Map<String, Any?>? {
        return when (this) {
            is JsonObject -> entries.associate { (key, value) -> normalizeKey(key) to value }
            // Entries with non-string keys are skipped
            is Map<*, *> -> entries.associateNotNull { (key, value) ->
                (key as? String)?.let { normalizeKey(it) to value }
            }
            else -> null
        }
    }

    private fun Any?.children(): List<Any?> {
        return when (this) {
            is JsonObject -> values.toList()
            is Map<*, *> -> values.toList()
            else -> emptyList()
        }
    }

    /**
     * Drops every non-letter, non-digit character and lowercases with a fixed locale, so
     * "Payment_Card-Data" becomes "paymentcarddata". Keys that normalise alike collide, and the
     * later entry wins.
     */
    private fun normalizeKey(key: String): String =
        key.filter { it.isLetterOrDigit() }.lowercase(Locale.ROOT)

    /**
     * A JSON primitive whose content is the text "null" counts as missing. Other types fall back
     * to toString, so the number 42 becomes "42".
     */
    private fun Any.asNonBlankString(): String? {
        return when (this) {
            is String -> trim().takeIf { it.isNotEmpty() }
            is JsonPrimitive -> content.trim().takeIf { it.isNotEmpty() && it != "null" }
            else -> toString().takeIf { it.isNotBlank() && it != "null" }
        }
    }

    /**
     * Numeric types are truncated toward zero, so 2.9 gives 2. The string "2.9" yields null,
     * because toIntOrNull rejects decimals.
     */
    private fun Any.asInt(): Int? {
        return when (this) {
            is Int -> this
            is Long -> toInt()
            is Double -> toInt()
            is Float -> toInt()
            is Number -> toInt()
            is String -> trim().toIntOrNull()
            is JsonPrimitive -> intOrNull ?: content.trim().toIntOrNull()
            else -> null
        }
    }

    /**
     * Accepts true/1/yes and false/0/no in any case. Any other value gives null, which the caller
     * turns into false.
     */
    private fun Any.asBoolean(): Boolean? {
        return when (this) {
            is Boolean -> this
            is String -> when (trim().lowercase(Locale.ROOT)) {
                "true", "1", "yes" -> true
                "false", "0", "no" -> false
                else -> null
            }
            is JsonPrimitive -> booleanOrNull ?: when (content.trim().lowercase(Locale.ROOT)) {
                "true", "1", "yes" -> true
                "false", "0", "no" -> false
                else -> null
            }
            else -> null
        }
    }

    /**
     * Unlike associate, entries whose transform returns null are skipped. The LinkedHashMap keeps
     * first-insertion order, while a repeated key takes the last value.
     */
    private inline fun <K, V, R> Iterable<Map.Entry<K, V>>.associateNotNull(
        transform: (Map.Entry<K, V>) -> Pair<R, V>?
    ): Map<R, V> {
        val destination = LinkedHashMap<R, V>()
        for (element in this) {
            val pair = transform(element) ?: continue
            destination[pair.first] = pair.second
        }
        return destination
    }
}
