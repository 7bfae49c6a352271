/*
 * Transaction states, each with a display label, plus a check of which states permit a refund.
 */
package com.norvilia.merchant.sdk.domain

enum class KoardTransactionStatus(val displayName: String) {
    PENDING("Pending"),
    AUTHORIZED("Authorized"),
    CAPTURED("Captured"),
    SETTLED("Settled"),
    DECLINED("Declined"),
    REFUNDED("Refunded"),
    REVERSED("Reversed"),
    CANCELED("Canceled"),
    ERROR("Error"),
    SURCHARGE_PENDING("Surcharge Pending"),
    UNKNOWN("Unknown"),
    ;

    /**
     * Returns true for exactly four states (PENDING, AUTHORIZED, CAPTURED, SETTLED); for example,
     * REFUNDED, ERROR or SURCHARGE_PENDING give false.
     */
    fun isRefundable(): Boolean {
        return this == AUTHORIZED || this == CAPTURED || this == SETTLED || this == PENDING
    }
}
