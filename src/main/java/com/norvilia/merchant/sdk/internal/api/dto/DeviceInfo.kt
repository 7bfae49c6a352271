/*
 * Serializable device description whose fields all default to null, so any may be left out.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class DeviceInfo(
    val id: String? = null,
    val manufacturer: String? = null,
    val model: String? = null,
    val osType: String? = null
)
