/*
 * Serializable device details, nested as deviceInfo inside the enrollment request payload.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceEnrollInfoDto(
    val osType: String,
    val model: String,
    val id: String,
    val manufacturer: String
)
