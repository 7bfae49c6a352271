/*
 * Serializable pair of a nested KeyRefDto and a keyFun string, both required because neither has a
 * default.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class ServiceKeyDto(
    @SerialName("keyRef")
    val keyRef: KeyRefDto,
    @SerialName("keyFun")
    val keyFun: String
)
