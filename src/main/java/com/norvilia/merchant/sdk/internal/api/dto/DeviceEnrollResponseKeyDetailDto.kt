/*
 * Serializable key detail holding only a kid string, which decoded input must always include.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceEnrollResponseKeyDetailDto(
    val kid: String,
)
