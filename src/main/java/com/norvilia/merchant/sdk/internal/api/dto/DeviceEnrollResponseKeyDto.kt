package com.norvilia.merchant.sdk.internal.api.dto

import com.norvilia.kotlinx.serialization.Serializable

/**
 * Both fields lack defaults, so decoding fails when either is absent.
 */
@Serializable
internal data class DeviceEnrollResponseKeyDto(
    val keyFun: String,
    val key: DeviceEnrollResponseKeyDetailDto
)
