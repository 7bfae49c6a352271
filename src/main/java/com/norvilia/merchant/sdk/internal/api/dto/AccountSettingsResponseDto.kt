/*
 * Decodes an account's settings payload with kotlinx.serialization, grouping notification, payment
 * and security settings into nested DTOs under the account's id.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only updated_at may be missing from the JSON, in which case it decodes to null.
 */
@Serializable
internal data class AccountSettingsResponseDto(
    @SerialName("account_id") val accountId: String,
    @SerialName("notification_preferences") val notificationPreferences: NotificationPreferencesDto,
    @SerialName("payment_settings") val paymentSettings: PaymentSettingsDto,
    @SerialName("security_settings") val securitySettings: SecuritySettingsDto,
    @SerialName("updated_at") val updatedAt: String? = null
)
