/*
 * Picks transaction type strings from the list a reader advertises. Each lookup first tries a
 * fixed candidate list in priority order, matching case-insensitively. If none match, it does a
 * loose substring match on letters and digits only. Failing that, it falls back to a fixed
 * default. Collection resolution falls back to refund resolution when nothing payment-like is
 * found.
 */
package com.norvilia.merchant.sdk.internal.utils

internal object ReaderTransactionTypeResolver {
    private const val DEFAULT_REFUND_TRANSACTION_TYPE = "Refund"
    private const val DEFAULT_REFUND_COLLECTION_TRANSACTION_TYPE = "Payment"

    /**
     * Candidate order wins over list order: with ["return", "Refund"], "Refund" is returned
     * because it is checked first, and the reader's own spelling is kept.
     */
    private fun findRefundType(availableTypes: List<String>): String? {
        if (availableTypes.isEmpty()) return null

        val refundCandidates = listOf("Refund", "Return", "CreditRefund", "RefundPayment", "20")
        refundCandidates.firstNotNullOfOrNull { candidate ->
            availableTypes.firstOrNull { type -> type.equals(candidate, ignoreCase = true) }
        }?.let { return it }

        // Punctuation is stripped before matching, so "Credit_Refund" becomes "creditrefund" and
        // matches, but the original string is returned.
        return availableTypes.firstOrNull { type ->
            val normalized = type.filter { it.isLetterOrDigit() }.lowercase()
            normalized.contains("refund") || normalized.contains("return")
        }
    }

    fun hasRefundType(availableTypes: List<String>): Boolean {
        // An empty list counts as supporting refunds, even though findRefundType returns null for
        // it.
        if (availableTypes.isEmpty()) return true
        return findRefundType(availableTypes) != null
    }

    fun resolveRefundType(availableTypes: List<String>): String {
        return findRefundType(availableTypes) ?: DEFAULT_REFUND_TRANSACTION_TYPE
    }

    fun resolveRefundCollectionType(availableTypes: List<String>): String {
        if (availableTypes.isEmpty()) return DEFAULT_REFUND_COLLECTION_TRANSACTION_TYPE

        val collectionCandidates = listOf("Payment", "Sale", "Purchase", "CardPayment", "00")
        collectionCandidates.firstNotNullOfOrNull { candidate ->
            availableTypes.firstOrNull { type -> type.equals(candidate, ignoreCase = true) }
        }?.let { return it }

        availableTypes.firstOrNull { type ->
            val normalized = type.filter { it.isLetterOrDigit() }.lowercase()
            normalized.contains("payment") || normalized.contains("sale") || normalized.contains("purchase")
        }?.let { return it }

        // With no payment-like type, this yields a refund match or "Refund"; empty input never
        // gets here.
        return resolveRefundType(availableTypes)
    }
}
