/*
 * Maps the lowercase status strings in transaction JSON onto enum constants; each SerialName, not
 * the Kotlin name, must match the wire value.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TransactionStatus {
    @SerialName("pending")
    PENDING,
    @SerialName("authorized")
    AUTHORIZED,
    @SerialName("captured")
    CAPTURED,
    @SerialName("settled")
    SETTLED,
    @SerialName("declined")
    DECLINED,
    @SerialName("refunded")
    REFUNDED,
    @SerialName("reversed")
    REVERSED,
    @SerialName("canceled")
    CANCELED,
    @SerialName("error")
    ERROR,
    /**
     * This is the only wire value here with an underscore; its constant keeps the same words in
     * upper case.
     */
    @SerialName("surcharge_pending")
    SURCHARGE_PENDING
}
