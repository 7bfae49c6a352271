/*
 * Bundles a device enrollment response with the nullable xViaHint and xRandomValue values.
 */
package com.norvilia.merchant.sdk.internal.api.repository

import com.norvilia.merchant.sdk.internal.api.dto.DeviceEnrollResponseDto

data class DeviceEnrollApiResult(
    val response: DeviceEnrollResponseDto,
    val xViaHint: String?,
    val xRandomValue: String?,
)
