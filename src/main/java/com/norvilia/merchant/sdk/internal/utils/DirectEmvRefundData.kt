/*
 * Carries two EMV data strings with source and mapping labels, and can produce a swapped copy.
 */
package com.norvilia.merchant.sdk.internal.utils

internal data class DirectEmvRefundData(
    val emvCardData: String,
    val emvGeneralData: String,
    val source: String,
    val mappingStrategy: String,
    val canSwap: Boolean
) {
    /**
     * Exchanges the two EMV strings, appends ":swapped" to both labels, and sets canSwap to false
     * on the copy; it does not check canSwap itself.
     */
    fun swapped(): DirectEmvRefundData = DirectEmvRefundData(
        emvCardData = emvGeneralData,
        emvGeneralData = emvCardData,
        source = "$source:swapped",
        mappingStrategy = "$mappingStrategy:swapped",
        canSwap = false
    )
}
