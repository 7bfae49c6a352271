/*
 * Serializable enrollment request that pairs cryptographic keys with device details.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceEnrollRequestDto(
    val cryptographicKeys: CryptographicKeysDto,
    val deviceInfo: DeviceEnrollInfoDto,
    val xViaHint: String? = null,
    val xRandomValue: String? = null
)
