package com.norvilia.merchant.sdk.domain

/**
 * The gateway's response for a transaction; missing values are "" or 0.
 */
data class KoardGatewayTransaction(
    val approvalCode: String,
    val authorizedAmount: Int,
    val currency: String,
    val processorResponseCode: String,
    val responseCode: String,
    val responseMessage: String,
    val status: String,
    val type: String,
) {
    companion object {
        /** Stands in for a transaction that has no gateway response. */
        val EMPTY = KoardGatewayTransaction("", 0, "", "", "", "", "", "")
    }
}
