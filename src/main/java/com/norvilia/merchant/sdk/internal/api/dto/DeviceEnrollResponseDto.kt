/*
 * Serializable device enrollment response with a device id, a key list, and two optional strings
 * that decode to null when absent.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceEnrollResponseDto(
    val vacDeviceId: String,
    val deviceKeys: List<DeviceEnrollResponseKeyDto>,
    val xViaHint: String? = null,
    val xRandomValue: String? = null,
)
