package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * All fields are optional. A null section is left out of the encoded output
 * unless the format encodes defaults.
 */
@Serializable
internal data class UpdateAccountSettingsRequestDto(
    @SerialName("notification_preferences")
    val notificationPreferences: NotificationPreferencesDto? = null,

    @SerialName("payment_settings")
    val paymentSettings: PaymentSettingsDto? = null,

    @SerialName("security_settings")
    val securitySettings: SecuritySettingsDto? = null,
)
