/*
 * Serializable security settings whose fields map to snake_case JSON keys through SerialName; both
 * are nullable and become null when the key is absent on decode.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class SecuritySettingsDto(
    @SerialName("two_factor_enabled")
    val twoFactorEnabled: Boolean? = null,
    @SerialName("session_timeout")
    val sessionTimeout: Int? = null,
)
