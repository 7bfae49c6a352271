/*
 * Serializable holder for device certificate strings and service key DTOs; both lists are required
 * and have no defaults.
 */
package com.norvilia.merchant.sdk.internal.api.dto

import kotlinx.serialization.Serializable

@Serializable
internal data class CryptographicKeysDto(
    val deviceCerts: List<String>,
    val serviceKeys: List<ServiceKeyDto>,
)
