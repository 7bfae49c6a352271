/*
 * Serializable payload naming one device and its new location identifier.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceUpdateRequestDto(
    val vacDeviceId: String,
    val newLocationId: String
)
