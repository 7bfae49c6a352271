/*
 * Fixed set of transaction kinds, each paired with its lowercase string value.
 */
package com.norvilia.merchant.sdk.domain

enum class TransactionType(val value: String) {
    SALE("sale"),
    AUTH("auth"),
    REFUND("refund"),
    REVERSE("reverse")
}
