/*
 * Serializable enrollment payload; every field defaults to null or an empty list, so callers may
 * supply any subset.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class EnrollDeviceRequest(
    val kernelProfileId: String? = null,
    val storeProfileId: String? = null,
    val deviceCerts: List<String> = emptyList(),
    val deviceInfo: DeviceInfo? = null
)
