/*
 * Decodes notification preference JSON with three optional flags; a flag absent from the body
 * decodes to null, which stays distinct from false.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class NotificationPreferencesDto(
    @SerialName("email_notifications")
    val emailNotifications: Boolean? = null,
    @SerialName("sms_notifications")
    val smsNotifications: Boolean? = null,
    @SerialName("transaction_alerts")
    val transactionAlerts: Boolean? = null,
)
