/*
 * Carries one card read's id, card data strings, outcome code, PIN flags and source as immutable
 * values.
 */
package com.norvilia.merchant.sdk.internal.utils

data class ReaderCardReadData(
    val id: String,
    val paymentCardData: String,
    val generalCardData: String,
    val outcome: Int,
    val pinBypassed: Boolean,
    val isPINFallback: Boolean,
    val source: String,
)
