/*
 * Serializable pairing of a keyFun string with its nested key details.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class DeviceEnrollResponseKeyDto(
    val keyFun: String,
    val key: DeviceEnrollResponseKeyDetailDto
)
